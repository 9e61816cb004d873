package ads

/** Ad slots; MainViewModel.getAdPlacement maps each to its placement index. */
enum class AdPlacement {
    BeforeConnect, Splash, AfterConnect, BeforeDisconnect, Rewarded
}

/*
 * Builds one dialog whose content depends on DialogType, all assembled in the constructor. An
 * inflated body supplies the container, three standard views (icon, title, message) are created,
 * the when block fills them per type, and then they are appended unless the type lays itself out.
 * Loading types add only a spinner, while Lang adds its own icon, title and scrolling list of
 * language buttons. After construction, callers can append rows through addText, addLinkText,
 * addButton and addSpacer, or change the title and message through the getters.
 */
package app.feedback

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import mirotia.almasvpn.vpn.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import mirotia.almasvpn.vpn.mainApp.api.Data

class StatusDialog(
    context: Context,
    private val dialogType: DialogType,
    private val update: Data.Update? = null,
    private val callback: OnLanguageSelected? = null
) : Dialog(context) {

    /**
     * These views are nullable because init assigns them; container comes from
     * R.id.containerLayout in the inflated body and receives every row added later.
     */
    private var rootView: View? = null
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var container: LinearLayout? = null
    private var iconView: ImageView? = null

    /**
     * Update, NoNet, Loading and LoadingText make the dialog non-cancelable; Loading, LoadingText
     * and Lang skip the shared icon, title and message block.
     */
    enum class DialogType {
        DC, Update, NoNet, Loading, Lang, NotConnected, Permission, RewardSpeed,    RewardTime ,
        RewardLoadFail, RewardTimeEarned, RewardSpeedEarned , LoadingText, TermsAndCondition
    }
    /**
     * Receives the language code and display name of the tapped button in a Lang dialog, e.g. "de"
     * and "Deutsch".
     */
    interface OnLanguageSelected {
        fun onSelected(key: String, value: String)
    }

    /**
     * Makes a text span a tap target that runs the given lambda; addLinkText uses it.
     */
    class CallbackSpan(private val onclick: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) {
            onclick.invoke()
        }
    }

    init {
        // Must come before setContentView, which runs at the end of init.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        rootView = layoutInflater.inflate(R.layout.dialog_new_body, null)
        // A transparent window background lets the inflated body's own background show instead of
        // the default dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setWindowAnimations(R.style.DialogAnimation)

        container = rootView?.findViewById(R.id.containerLayout)
        iconView = createIconView()
        titleView = createTitleView()
        messageView = createMessageView()

        when (dialogType) {
            DialogType.DC -> {
                messageView?.setText(R.string.dc_content)
                titleView?.setText(R.string.dc_title)
                iconView?.setImageResource(R.drawable.ic_power_off)
            }
            DialogType.Update -> {
                iconView?.setImageResource(R.drawable.ic_cloud_download)
                titleView?.setText(R.string.update_title)
                messageView?.text = context.getString(R.string.update_description)
                // Non-cancelable, so a back press or outside tap cannot close this dialog; closing
                // has to go through something like a button from addButton.
                setCancelable(false)
            }
                DialogType.NoNet -> {
                    iconView?.setImageResource(R.drawable.ic_wifi_off)
                    titleView?.setText(R.string.empty_net_title)
                    messageView?.setText(R.string.empty_net_description)
                    setCancelable(false)
                }
            DialogType.RewardLoadFail -> {
                titleView?.setText(R.string.dialog_reward_loading_title)
                messageView?.setText(R.string.dialog_reward_loading_description)
                iconView?.setImageResource(R.drawable.ic_dialog_reward_loading_fail)
            }


            // Both loading types show a 60dp indeterminate spinner and cannot be cancelled.
            DialogType.Loading ,DialogType.LoadingText -> {

                val indicator = CircularProgressIndicator(context)
                indicator.setIndicatorColor( ContextCompat.getColor(context, R.color.teal_700))
                indicator.setIndeterminate(true)
                indicator.setIndicatorSize(60.dp())
                setCancelable(false)
                // Plain Loading shrinks the body to wrap the spinner with 10px padding;
                // LoadingText keeps the wider body so that text added later with addText has room.
                if (dialogType != DialogType.LoadingText) {
                    rootView?.setMinimumWidth(0)
                    rootView?.setMinimumHeight(0)
                    rootView?.setPadding(10, 10, 10, 10)
                    container?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                container?.addView(indicator)
            }
            DialogType.NotConnected -> {
               iconView?.setImageResource(R.drawable.ic_power_off)
                titleView?.text = context.getString(R.string.status_disconnected)
                messageView?.text = context.getString(R.string.vpn_disconnect_desc)
            }
            DialogType.Permission -> {
                titleView?.setText(R.string.premission_title)
                messageView?.setText(R.string.permission_description)
                iconView?.setImageResource(R.drawable.ic_power_off)
            }
            DialogType.RewardTime ->{
                titleView?.setText(R.string.dialog_reward_time_title)
                messageView?.setText(R.string.dialog_reward_time_description)
                iconView?.setImageResource(R.drawable.ic_reward_time)
            }
            DialogType.RewardSpeed -> {
                titleView?.setText(R.string.dialog_reward_speed_title)
                messageView?.setText(R.string.dialog_reward_speed_description)
                iconView?.setImageResource(R.drawable.ic_reward_speed)
            }
            DialogType.RewardTimeEarned -> {
                titleView?.setText(R.string.dialog_timer_earned_title)
                messageView?.setText(R.string.dialog_timer_earned_description)
                iconView?.setImageResource(R.drawable.ic_reward_tick)

            }
            DialogType.RewardSpeedEarned -> {

                iconView?.setImageResource(R.drawable.ic_reward_tick)
                titleView?.setText(R.string.dialog_speed_earned_title)
                messageView?.setText(R.string.dialog_speed_earned_description)
            }
            // Lang adds its own icon and title because the shared block at the end skips this
            // type; it adds no message view.
            DialogType.Lang -> {
                iconView?.setImageResource(R.drawable.ic_world)
                container?.addView(iconView)
                titleView?.setText(context.getString(R.string.selectLang))
                container?.addView(titleView)
                val linearLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            300.dp() // Set a height to enable scrolling
                    )
                }
                // Create ScrollView
                val scrollView = ScrollView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            300.dp() // Set a height to enable scrolling
                    )
                }
                // mapOf keeps insertion order, so the buttons appear in the listed order; the keys
                // are the codes passed to OnLanguageSelected.
                val languages = mapOf(
                    "en" to "English",
                    "fa" to "فارسی",
                    "ar" to "عربي",
                    "ru" to "русский",
                    "ja" to "日本",
                    "zh" to "中国人",
                    "ko" to "한국인",
                    "es" to "Español",
                    "pt" to "português",
                    "hi" to "हिंदी",
                    "tr" to "Türk",
                    "in" to "Endonezya dili",
                    "de" to "Deutsch"
                )
                for (language in languages.entries) {
                    val button = createButton()
                    button.text = language.value
                    // With a null callback, a tap still closes the dialog but reports nothing.
                    button.setOnClickListener {
                        callback?.onSelected(language.key, language.value)
                        dismiss()
                    }
                    linearLayout.addView(button)
                }
                scrollView.addView(linearLayout)
                container?.addView(scrollView)
                // Adds a spacer below the language list.
                addSpacer()
            }




            // Only the icon is set here; the title and message are added below with no text, and
            // content can be appended with addText, addLinkText or addButton.
            DialogType.TermsAndCondition -> {
                iconView?.setImageResource(R.drawable.ic_reward_tick)
            }

            else -> {
            }
        }

        // Add icon, title, and message unless this is a loading or language dialog
        if (dialogType != DialogType.Loading && dialogType != DialogType.Lang && dialogType != DialogType.LoadingText) {
            container?.addView(iconView)
            container?.addView(titleView)
            container?.addView(messageView)
        }

        // Every row from the when block and the shared block is in the container before the body
        // becomes the content view; later add calls append below these rows.
        setContentView(rootView!!)
    }

    /**
     * Converts dp to pixels by screen density and truncates, e.g. at density 2.75, 60.dp() is 165
     * and 5.dp() is 13 (13.75 truncated).
     */
    fun Int.dp(): Int {
        return (this * context.resources.displayMetrics.density).toInt()
    }

    private fun createIconView(): ImageView {
        return ImageView(context).apply {
            // SRC_IN tints every opaque pixel of the icon black while keeping its alpha outline.
            setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_IN)
            layoutParams = ViewGroup.LayoutParams(80.dp(), 80.dp())
            setPadding(5.dp(), 5.dp(), 5.dp(), 5.dp())
        }
    }

    private fun createTitleView(): TextView {
        return TextView(context).apply {
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.black))
            setGravity(Gravity.CENTER)
            setPadding(5.dp(), 5.dp(), 5.dp(), 5.dp())
        }
    }

    private fun createMessageView(): TextView {
        return TextView(context).apply {
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.black))
            gravity = Gravity.CENTER
            // The larger 15dp bottom padding sets a message apart from whatever follows it.
            setPadding(5.dp(), 5.dp(), 5.dp(), 15.dp())
        }
    }

    /**
     * Each button gets new full-width params with 5dp top and bottom margins, so stacked buttons
     * are spaced evenly.
     */
    private fun createButton(): Button {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, 5.dp(), 0, 5.dp())
        return Button(context).apply {
            layoutParams = params
            setPadding( 5.dp(), 5.dp(), 5.dp(), 5.dp())
            setTextColor(ContextCompat.getColor(context, R.color.black))
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_button)
        }
    }

    /**
     * Each call returns a new 20 by 30 dp Space used as a gap between rows.
     */
    private fun createSpacer(): Space{
        return Space(context).apply {
            layoutParams = LinearLayout.LayoutParams(20.dp(),30.dp())
        }
    }

    /**
     * Returns the view made in init, so callers can replace its text after construction; for
     * Loading and LoadingText it is never added to the layout.
     */
    fun getTitleView(): TextView? {
        return titleView
    }

    fun getMessageView(): TextView? {
        return messageView
    }

    fun getContainer(): LinearLayout? {
        return container
    }

    fun addSpacer() {
        container?.addView(createSpacer())
    }

    /**
     * Adds a spacer and then a message-styled text view, both at the end of container.
     */
    fun addText(text: String) {
        addSpacer()
        val textView = createMessageView()
        textView.text = text
        container?.addView(textView)
    }



    /**
     * The whole text is one clickable span, and LinkMovementMethod is needed for taps to reach
     * CallbackSpan.onClick.
     */
    fun addLinkText(text: String, onclick: () -> Unit) {
        val textView = createMessageView()
        textView.setText(SpannableString(text).apply {
           setSpan(CallbackSpan(onclick), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        })
        textView.setMovementMethod(LinkMovementMethod.getInstance())
        container?.addView(textView)

    }
     /**
      * Unlike the Lang buttons, these do not dismiss the dialog; the listener must call dismiss()
      * if the dialog should close.
      */
     fun addButton(text: String, clickListener: View.OnClickListener) {
         Log.i("mtest" , "mdesc : ${messageView}")
        val button = createButton()
        button.text = text
        button.setOnClickListener { view ->
            clickListener.onClick(view)

        }
        container?.addView(button)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


}

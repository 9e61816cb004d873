package callbacks

interface StatusListener {
    fun onStarted()
    fun onFinished()
}

typealias TaskListener = StatusListener

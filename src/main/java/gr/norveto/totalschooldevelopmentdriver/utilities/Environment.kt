/*
 * Holds two process-wide flags, login state and internet outage, in companion-object fields that
 * callers set and read through paired accessors.
 */
package gr.norveto.totalschooldevelopmentdriver.utilities

class Environment {

    companion object {
        /**
         * Both flags start false and keep the last value a setter gave them.
         */
        private var internetDown: Boolean = false
        private var loggedIn: Boolean = false

        fun setIsLoggedIn(isLoggedIn: Boolean) { loggedIn = isLoggedIn }

        fun isLoggedIn(): Boolean = loggedIn

        fun setInternetIsDown(isInternetDown: Boolean) { internetDown = isInternetDown }

        fun isInternetDown(): Boolean = internetDown
    }

}

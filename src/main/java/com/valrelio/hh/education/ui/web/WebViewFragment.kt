/*
 * Adds page loading to WebFragment: after the enter animation has installed the clients, it shows
 * either HTML passed in the arguments or the url argument.
 */
package com.valrelio.hh.education.ui.web

import android.os.Bundle

class WebViewFragment : WebFragment() {


    companion object {
        /**
         * The bundle supplies url, title and, optionally, load_local_html.
         */
        fun newInstance(bundle: Bundle): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        val localHtml: String? = arguments!!.getString("load_local_html")

        // An inline HTML string under load_local_html takes priority over url. With a null base
        // URL, relative links in it have nothing to resolve against.
        if (localHtml == null) {
            mContent?.loadUrl(url)
        } else {
            mContent?.loadDataWithBaseURL(null, localHtml, "text/html", "UTF-8", null)
        }

    }
}

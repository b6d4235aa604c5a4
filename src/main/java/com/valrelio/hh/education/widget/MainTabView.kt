/*
 * A bottom navigation tab made of an icon, a label and a dot, inflated into this FrameLayout when
 * it is constructed. XML attributes set the initial icon, text, text color and label visibility.
 * setTitle and setDotVisible change the label and the dot at runtime.
 */
package com.valrelio.hh.education.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.valrelio.hh.education.R

/**
 * 底部主导航 tab 项（图标 + 文字 + 红点）。
 */
class MainTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var iconView: ImageView? = null
    private var labelView: TextView? = null
    private var dotView: View? = null

    init {
        // Inflating with this as the root attaches the layout's children to the tab itself, so the
        // lookups below find them.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_main_tab_view, this)
        iconView = view.findViewById(R.id.iv_tab_image)
        labelView = view.findViewById(R.id.tv_tab_text)
        dotView = view.findViewById(R.id.dl_tab_dot)
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        // Instances created in code without attributes skip styling and keep the layout's
        // defaults.
        attrs ?: return
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MainTabView)
        val iconDrawable: Drawable? = typedArray.getDrawable(R.styleable.MainTabView_mtv_tabIcon)
        iconDrawable?.let { iconView?.setImageDrawable(it) }
        val text = typedArray.getString(R.styleable.MainTabView_mtv_tabText)
        // A missing text attribute yields null, which clears any text the layout had, whereas a
        // missing icon or color keeps the layout's default.
        labelView?.text = text
        val color: ColorStateList? = typedArray.getColorStateList(R.styleable.MainTabView_mtv_tabTextColor)
        color?.let { labelView?.setTextColor(it) }
        // 是否显示文字，默认显示
        val showText = typedArray.getBoolean(R.styleable.MainTabView_mtv_isShowText, true)
        labelView?.visibility = if (showText) View.VISIBLE else View.GONE
        // The TypedArray is recycled only after every attribute has been read, because it must not
        // be used after recycling.
        typedArray.recycle()
    }

    fun setTitle(title: String) {
        labelView?.text = title
    }

    fun setDotVisible(v: Boolean) {
        // GONE removes the dot from layout rather than just hiding it.
        dotView?.visibility = if (v) View.VISIBLE else View.GONE
    }
}

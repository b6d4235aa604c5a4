/*
 * Shows three pieces of course text: the course introduction, the lecturer introduction and the
 * intended audience, all passed in the arguments. initView copies them into fields and
 * onLazyInitView puts them into their text views, with no fragment transition animation.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import com.valrelio.hh.education.R
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import kotlinx.android.synthetic.main.fragment_course_profile.*

class CourseProfileFragment : BaseFragment() {

    private var courseIntroduce: String? = null
    private var lecturerIntroduce: String? = null
    private var forPeople: String? = null

    // A no-op animator, so this fragment opens and closes without a transition.
    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_profile
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Texts are set only on lazy init, after initView has read them from the arguments.
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        tv_lecturer_introduce.text = lecturerIntroduce
        tv_for_people.text = forPeople
        tv_course_introduce.text = courseIntroduce
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Missing keys give null, which leaves the matching text view empty.
        courseIntroduce = arguments.getString(PARAM_COURSE_INTRODUCE)
        lecturerIntroduce = arguments.getString(PARAM_LECTURER_INTRODUCE)
        forPeople = arguments.getString(PARAM_FOR_PEOPLE)
    }

    companion object {

        private val PARAM_COURSE_INTRODUCE = "course_introduce"
        private val PARAM_LECTURER_INTRODUCE = "lecturer_introduce"
        private val PARAM_FOR_PEOPLE = "for_people"

        /**
         * Only attaches the bundle, which should hold the three text keys read in initView.
         */
        fun newInstance(args: Bundle): CourseProfileFragment {
            val fragment = CourseProfileFragment()
            fragment.arguments = args
            return fragment
        }
    }

}

/*
 * Describes one bottom tab as a label plus selected and unselected drawable ids. getData builds
 * the fixed three-tab list, whose order must match the fragment list in MainActivity. Each call
 * returns a new mutable list.
 */
package com.lanrania.module_host.entity

import androidx.annotation.DrawableRes
import com.lanrania.module_custom.R

data class TabInfoEntity(
    val name: String,
    @DrawableRes val selIcon: Int,
    @DrawableRes val unSelIcon: Int,
) {
    companion object {
        fun getData(): MutableList<TabInfoEntity> {
            val list = mutableListOf<TabInfoEntity>()
            list.add(TabInfoEntity("作品", R.mipmap.ssm_tab_works_selected, R.mipmap.ssm_tab_works_normal))
            list.add(TabInfoEntity("模板", R.mipmap.ssm_tab_template_selected, R.mipmap.ssm_tab_template_normal))
            list.add(TabInfoEntity("我的", R.mipmap.ssm_tab_mine_selected, R.mipmap.ssm_tab_mine_normal))
            return list
        }
    }
}

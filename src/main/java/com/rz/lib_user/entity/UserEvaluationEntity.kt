/*
 * Holds a canned user review: an avatar drawable id, a display name, a source-channel label and
 * the review text. getList builds a new list of six fixed entries on each call, so callers can
 * change their copy freely.
 */
package com.rz.lib_user.entity

data class UserEvaluationEntity(
    val avatar: Int,
    val userName: String,
    val market: String,
    val evaluation: String,
){
    companion object {
        fun getList(): MutableList<UserEvaluationEntity>{
            val list = mutableListOf<UserEvaluationEntity>()
            // The entries use avatar_1 through avatar_6 in order, and all of their text is
            // hard-coded rather than read from string resources.
            list.add(UserEvaluationEntity(com.rz.lib_user.R.mipmap.avatar_1,"音符鹿鹿","来自小米渠道",
                "灵感来的时候可以马上新建作品，把歌词、段落结构和旋律放在同一个项目里整理。主歌、副歌不再散落在备忘录和聊天记录中，写到一半自动保留进度，下次打开还能从原来的位置继续创作，特别适合随手记灵感。"))

            list.add(UserEvaluationEntity(com.rz.lib_user.R.mipmap.avatar_2,"晚风吉他","来自vivo渠道",
                "谱面编辑比想象中容易上手，小节、音符、节拍、歌词和和弦都有清楚的操作入口，选中位置后再插入或替换，不容易改错地方。撤销重做也很实用，大胆尝试不同旋律时不用担心把前面的版本弄丢。"))

            list.add(UserEvaluationEntity(com.rz.lib_user.R.mipmap.avatar_3,"鼓点少年","来自vivo渠道",
                "播放预览能帮助我及时检查节奏和音高，播放到哪一小节在谱面上看得很清楚，还能暂停后继续。编曲过程中边听边改，比只盯着静态音符直观很多，排练前在手机上就能先发现不顺的段落。"))

            list.add(UserEvaluationEntity(com.rz.lib_user.R.mipmap.avatar_4,"和弦阿青","来自oppo渠道",
                "作品可以按标题和文件夹分类，草稿、练习曲和已经完成的歌曲都很好找。导入参考谱或图片后还能旋转、校正透视和增强灰度，纸质曲谱拍歪了也能整理成清楚的参考资料，创作素材管理得很完整。"))

            list.add(UserEvaluationEntity(com.rz.lib_user.R.mipmap.avatar_5,"钢琴雨滴","来自华为渠道",
                "完成后可以先分页预览，再按需要导出和分享，歌词与谱面排版看起来很规整。以前要回到电脑上才能整理成方便查看的文件，现在排练现场改完就能重新生成，和乐队成员沟通版本省事多了。"))

            list.add(UserEvaluationEntity(com.rz.lib_user.R.mipmap.avatar_6,"谱面老陈","来自荣耀渠道",
                "不仅适合简单旋律记录，对连音、附点、和弦以及更复杂的节奏也有足够的编辑能力，同时又没有桌面制谱软件那么重。保存、恢复和备份流程让人放心，是一款真正能陪着作品从草稿走到完整谱面的随身创作工具。"))
            return  list
        }
    }
}

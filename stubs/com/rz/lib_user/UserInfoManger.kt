/*
 * Stand-in for the sign-in and membership service (not rebuilt here): the user is never a member.
 */
package com.rz.lib_user

object UserInfoManger {
    fun checkVip(): Boolean = false
}

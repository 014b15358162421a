/*
 * Holds one saved user's credentials, profile fields and site list; the init block copies every
 * constructor argument into the property of the same name.
 */
package com.quadarix.app.mono.main.models

class SavedUserList(
    userName: String,
    password: String,
    fullName: String,
    databaseUserName: String,
    date: String,
    userId: Int,
    indexUser: Int,
    isAdmin: Boolean,
    siteList: ArrayList<SiteObject>
) {
    val userName: String
    val password: String
    val fullName: String
    val databaseUserName: String
    val date: String
    /**
     * The only var property, so userId alone can be reassigned after construction, and its
     * nullable type allows null there.
     */
    var userId: Int?
    val indexUser: Int?
    val isAdmin: Boolean?
    val siteList: ArrayList<SiteObject>

    init {
        this.userName = userName
        this.password = password
        this.fullName = fullName
        this.databaseUserName = databaseUserName
        this.date = date
        this.userId = userId
        this.isAdmin = isAdmin
        this.siteList = siteList
        this.indexUser = indexUser
    }
}

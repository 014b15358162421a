package com.quadarix.app.mono.main.login

import com.quadarix.app.mono.main.models.SavedUserList

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * Type token for a list of saved users
 */
class SavedUserListType : TypeToken<ArrayList<SavedUserList>>()

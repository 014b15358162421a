/*
 * Gives Gson the generic type List<UserObject> for deserializing user lists.
 */
package com.quadarix.app.mono.main.login

import com.google.gson.reflect.TypeToken
import com.quadarix.app.mono.main.models.UserObject

class UserListTypeToken : TypeToken<List<UserObject>>()

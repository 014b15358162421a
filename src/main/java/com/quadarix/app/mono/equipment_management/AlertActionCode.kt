/*
 * Value holder for an alert action's name, code and location number, read only through explicit
 * getter methods.
 */
package com.quadarix.app.mono.equipment_management

data class AlertActionCode(
    private val name:String,
    private val code:String,
    private val locationNo:Int
){
    fun getName(): String {
        return name
    }
    fun getCode(): String {
        return code
    }
    fun getLocationNo(): Int {
        return locationNo
    }
}

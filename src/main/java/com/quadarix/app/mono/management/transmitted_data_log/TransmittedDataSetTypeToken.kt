/*
 * Gson type token for parsing stored entries into an ObservableArrayList.
 */
package com.quadarix.app.mono.management.transmitted_data_log

import androidx.databinding.ObservableArrayList

import com.google.gson.reflect.TypeToken

class TransmittedDataSetTypeToken : TypeToken<ObservableArrayList<TransmittedData>?>()

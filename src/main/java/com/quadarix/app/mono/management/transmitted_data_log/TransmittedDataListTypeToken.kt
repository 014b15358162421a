/*
 * Gson type token for reading a stored list of TransmittedData.
 */
package com.quadarix.app.mono.management.transmitted_data_log

import com.google.gson.reflect.TypeToken

class TransmittedDataListTypeToken : TypeToken<List<TransmittedData>?>()

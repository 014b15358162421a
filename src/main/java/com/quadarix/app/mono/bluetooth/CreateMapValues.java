/*
 * Builds a lookup map from a text stream of number pairs, storing each line's first number as the
 * value for its second.
 */
package com.quadarix.app.mono.bluetooth;

import com.quadarix.app.mono.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CreateMapValues {
    // Reads lines of two space-separated numbers into a map keyed by the second number

    public Map<Double, Double> readMap(InputStream inputStream) {
        Map<Double, Double> calibMap = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String string;

            while ((string = reader.readLine()) != null) {
                // For example, "12.5 3.0" stores key 3.0 with value 12.5, and a repeated key keeps
                // its last line. Splitting on a single space means a line with extra spaces or
                // fewer than two tokens throws NumberFormatException or
                // ArrayIndexOutOfBoundsException, which escape because only IOException is caught.
                String[] array = string.split(" ");
                calibMap.put(Double.parseDouble(array[1]), Double.parseDouble(array[0]));
            }

        } catch (IOException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }


        return calibMap;
    }
}

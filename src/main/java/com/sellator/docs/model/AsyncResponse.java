/*
 * Callback that receives a JSONArray result through processFinish.
 */
package com.sellator.docs.model;

import org.json.JSONArray;

public interface AsyncResponse {
    void processFinish(JSONArray result);
}

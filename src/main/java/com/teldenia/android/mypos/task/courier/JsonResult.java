/*
 * Gson target for GDEX's tracking reply, giving access to the parsed result list.
 */
package com.teldenia.android.mypos.task.courier;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * GDEX's answer: {"result":[{"cn", "customerRef", "listPodData":[...]}]}.
 */
class JsonResult {

    /**
     * Stays null when the reply has no "result" key, so callers must check it.
     */
    @SerializedName("result")
    @Expose
    private List<Result> result = null;

    public List<Result> getResult() {
        return result;
    }

}

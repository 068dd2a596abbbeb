// Stand-in for Google Play services places (Google's place server): the answer to a search.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class AutocompletePredictionBuffer extends DataBuffer<AutocompletePrediction> {

    private final Status status;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        super(predictions);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}

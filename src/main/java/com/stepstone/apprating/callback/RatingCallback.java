/*
 * Declares callbacks: one passes an int rating and message, two pass nothing.
 */
package com.stepstone.apprating.callback;

public interface RatingCallback {

    void onResponse(int rating, String message);

    void onCancel();

    void onConfirm();
}

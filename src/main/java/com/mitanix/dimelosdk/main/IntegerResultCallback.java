/*
 * Implements every Integer result, failure and lifecycle notification as an empty method.
 */
package com.mitanix.dimelosdk.main;

class IntegerResultCallback implements ChatManager.ResultCallback<Integer> {

    @Override
    public void onSuccess(Integer result) {

    }

    @Override
    public void onFailure(ApiClient.ApiError result) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onComplete() {

    }
}

/*
 * Callback receiving a request's response string and the request type it answered.
 */
package com.example.servicejar;

interface ResultListener {
    void onResult(String result, int requestType);
}

package com.velnevio.ringmd.screens;

import app.api.RequestCallback;

/**
 * Fixes the result type of RequestCallback to String and adds nothing else.
 */
class StringResultCallback extends RequestCallback<String> {
}

/*
 * Abstract RequestCallback fixed to String results, adding no members of its own.
 */
package com.velnevio.ringmd.screens;

import app.api.RequestCallback;

abstract class StringResultCallback extends RequestCallback<String> {
}

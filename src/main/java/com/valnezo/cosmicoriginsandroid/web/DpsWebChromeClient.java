/*
 * Forwards every JavaScript console message from the app's WebViews to the app log under the
 * WEBVIEW category, with its level, text, source and line.
 */
package com.valnezo.cosmicoriginsandroid.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;

/**
 * Chrome client of the app's WebViews: it sends the pages' console output to the app log.
 */
public class DpsWebChromeClient extends WebChromeClient
{
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "JS console [%s] %s (%s:%d)", consoleMessage.messageLevel(),
                consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        // Returning true marks the message as handled by this client.
        return true;
    }
}

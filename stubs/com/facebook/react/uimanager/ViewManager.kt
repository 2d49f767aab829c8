// Stand-in for the React Native host's view manager; this project registers none.
package com.facebook.react.uimanager

/**
 * Not generic, unlike the host's ViewManager<T, C>.
 */
abstract class ViewManager

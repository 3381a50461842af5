// Stand-in for React Native (its bridge runs only inside its native JS engine): only the members this app calls.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}

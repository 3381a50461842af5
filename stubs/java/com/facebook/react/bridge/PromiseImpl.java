// Stand-in for React Native (its bridge runs only inside its native JS engine): only the members this app calls.
package com.facebook.react.bridge;

/** A Promise that records how it settled (JS would receive the same value or error). */
public class PromiseImpl implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;
    public Throwable error;

    @Override
    public void resolve(Object value) {
        settled = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        settled = true;
        this.code = code;
        this.message = message;
        this.error = throwable;
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, throwable.getMessage(), throwable);
    }

    @Override
    public String toString() {
        if (!settled) return "pending";
        return code == null && message == null && error == null ? "resolved " + value : "rejected " + code + ": " + message;
    }
}

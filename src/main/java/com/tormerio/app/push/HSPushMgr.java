/*
 * Declares an empty public class with no fields or methods.
 */
package com.tormerio.app.push;

public class HSPushMgr {
}

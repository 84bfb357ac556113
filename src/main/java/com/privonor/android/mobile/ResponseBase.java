/*
 * An empty abstract base type with no members or behavior.
 */
package com.privonor.android.mobile;

public abstract class ResponseBase {

}

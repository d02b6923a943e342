/* Stand-in for the QQ SDK's error report (see Tencent). */
package com.tencent.tauth;

public class UiError {
}

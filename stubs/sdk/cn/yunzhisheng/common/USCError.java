// Stand-in for the speech SDK's error type (the cloud speech SDK can't be had here): written for
// CloundVolHelper, which only receives it; the stand-in recognizer reports success as null.
package cn.yunzhisheng.common;

public class USCError {
}

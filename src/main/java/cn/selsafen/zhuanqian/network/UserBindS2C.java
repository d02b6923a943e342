/*
 * Pairs an integer code with a UserInfoS2C payload.
 */
package cn.selsafen.zhuanqian.network;

public class UserBindS2C {
  int code;
  UserInfoS2C data;
}

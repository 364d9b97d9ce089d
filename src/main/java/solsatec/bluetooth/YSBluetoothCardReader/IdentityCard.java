/*
 * Holds one identity card's details as public string fields that any code can read or overwrite.
 */
package solsatec.bluetooth.YSBluetoothCardReader;

public class IdentityCard {
  /**
   * 姓名
   */
  public String name;
  /**
   * 性别
   */
  public String sex;
  /**
   * 民族
   */
  public String ethnicity;
  /**
   * 出生日期
   */
  public String birth;
  /**
   * 卡号
   */
  public String cardNo;

  /**
   * 签发机关
   */
  public String authority;

  /**
   * 住址
   */
  public String address;

  /**
   * 证件卡号
   */
  public String DN;

  /**
   * 有效期限
   */
  public String period;

  /**
   * Sets all nine fields to empty strings, so a field never assigned afterwards reads as "" rather
   * than null.
   */
  public IdentityCard() {
    name = "";
    sex = "";
    ethnicity = "";
    birth = "";
    cardNo = "";
    authority = "";
    address = "";
    DN = "";
    period = "";
  }
}

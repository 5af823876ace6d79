/*
 * Plain holder of card-read results in public mutable fields with no methods or checks, so every
 * field starts as null or zero until a caller sets it.
 */
package com.solravan.usbdevice;

public class JniReturnData {
    public String ICCardNumber;     //IC卡ID
    public int pcICInfoLen;         //IC卡资料长度
    public String pcICInfo;         //IC卡资料
    public String secondTrackinformation;   //二磁道信息
    public String effectiveDate;    //有效日期
    /**
     * Each length field sits beside its string, but nothing here keeps the two in step.
     */
    public int pchD55Len;
    public String pchD55;
    public int pchGAC3Len;
    public String pchGAC3;
    public int pchD60Len;
    public String pchD60;
    public String receveData;       //IC卡原始返回数据
    public int receveDataLen;       //IC卡原始返回数据长度
    public int result;              //函数调用结果，返回值
}

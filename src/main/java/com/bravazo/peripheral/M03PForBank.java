/*
 * Runs card reads and transaction steps through the EMV kernel reached via Api, as a subclass of
 * the same-named class in another package. SDSS_GetICCardInfo and SDSS_GetARQC each do the same
 * steps: open the contact slot or the contactless field, call EmvLib_Init, build the candidate
 * application list, select entry 0, and process up to the online decision. They then read tags
 * back into caller buffers as ASCII hex or as coded records. Emv_AddApp loads the terminal
 * application table once per process. SDSS_ExecuteScript does no card or kernel setup, so it
 * continues whatever transaction state an earlier SDSS_GetARQC left. Every public step logs the
 * library status and returns -1 on failure.
 */
package com.bravazo.peripheral;

import com.example.API.Api;
import com.viewat.emvkernel.EMV_APPLIST;
import com.viewat.emvkernel.EMV_PARAM;
import com.viewat.util.Array;
import com.viewat.util.ByteUtil;
import com.viewat.util.LogUtil;
import com.viewat.util.StringUtil;

/**
 * Defines no constructor. Each instance gets its own Api object, but all instances share the
 * static app-loaded flag, so the application table is loaded once no matter how many instances are
 * created.
 */
public class M03PForBank extends com.psbc.peripheral.M03PForBank {
    public final static String tag="M03PForBank";

    /**
     * Holds the status of the most recent library call or step. It is public, is overwritten by
     * every method, and is what each SDSS_ method returns on success (0).
     */
    public int ret = -1;
    /**
     * The single gateway to the card reader and EMV kernel. Every card, kernel and clock operation
     * in this class goes through this instance.
     */
    Api api = new Api();
    /**
     * Set true only after all eighteen application entries have been added without error. Because
     * it is static and nothing here clears it, every later Emv_AddApp call in the process returns
     * 0 at once, even after a fresh EmvLib_Init.
     */
    static boolean mAddAppFlag = false;

    /**
     * 方法说明:添加交易必要的相关参数
     */
    private int Emv_AddApp() {
        // Builds eighteen EMV_APPLIST entries and hands them one by one to EmvLib_AddApp. It
        // returns 0 when they are all accepted or were already loaded, and otherwise returns the
        // first nonzero library code. AppName stays all zero for every entry.
        byte[] AppName = new byte[33];
        byte AidLen = 0;
        byte SelFlag = 0x00; // 部分匹配选择
        byte Priority = 0x00; // 优先权
        byte TargetPer = 0; // 随机交易选择目标百分数
        byte MaxTargetPer = 0; // 随机交易选择最大目标百分数
        byte FloorLimitCheck = 1;
        byte RandTransSel = 1; // 执行随机交易选择
        byte VelocityCheck = 1; // 执行频度检查
        // One floor limit and one set of risk flags are shared by every entry, because each
        // constructor call below reuses these locals.
        long FloorLimit = 2000;
        long Threshold = 0; // 随机选择交易阈值
        // The buffers are one byte longer than the five-byte sources copied into them, so the last
        // byte of each TAC stays zero.
        byte[] TACDenial = new byte[6];
        byte[] TACOnline = new byte[6];
        byte[] TACDefault = new byte[6];
        // Seven bytes are allocated and six are filled from acquirerIdSrc, so the final byte is
        // zero.
        byte[] AcquierId = new byte[7]; // 收单行标识
        byte[] dDOL = new byte[256]; // 缺省DDOL
        byte[] tDOL = new byte[256]; // 缺省TDOL
        byte[] Version = new byte[3]; // 卡片版本
        byte[] RiskManData = new byte[10]; // 风险管理参数
        byte EC_bTermLimitCheck = 0; // 终端电子现金脱机最低限额检查
        long EC_TermLimit = 0; // 终端支持电子现金脱机的最低限额
        long CL_bStatusCheck = 0; // POS支持应用交易通过前检查电子现金状态查询
        long CL_FloorLimit = 0; // POS支持流程电子现金的终端最低限额
        long CL_TransLimit = 0; // POS支持流程电子现金的终端电子现金交易上限
        long CL_CVMLimit = 0; // POS支持流程电子现金的终端CVM限额
        byte TermQuali_byte2 = 0; // POS支持流程类型

        byte[] tacDenialSrc = new byte[]
                {0x00, 0x10, 0x00, 0x00, 0x00};
        byte[] tacOnlineSrc = new byte[]
                {(byte) 0xD8, 0x40, 0x04, (byte) 0xF8, 0x00};
        byte[] tacDefaultSrc = new byte[]
                {(byte) 0xD8, 0x40, 0x00, (byte) 0xA8, 0x00};
        byte[] acquirerIdSrc = new byte[]
                {0x00, 0x00, 0x00, 0x12, 0x34, 0x56};
        // The first byte (0x03) equals the number of bytes after it, so the kernel receives a
        // length-prefixed DDOL in a 256-byte zeroed buffer.
        byte[] dDOLSrc = new byte[]
                {0x03, (byte) 0x9f, 0x37, 0x04};
        // As with the DDOL, the leading 0x0f equals the 15 bytes that follow it.
        byte[] tDOLSrc = new byte[]
                {0x0f, (byte) 0x9f, 0x02, 0x06, 0x5f, 0x2a, 0x02, (byte) 0x9a, 0x03, (byte) 0x9c,
                        0x01, (byte) 0x95, 0x05, (byte) 0x9f, 0x37, 0x04};
        byte[] versionSrc = new byte[]
                {0x00, (byte) 0x8c, 0x00};

        // Each default is copied into a larger zero-filled buffer, so the receiving arrays always
        // have the fixed sizes passed to EMV_APPLIST whatever the source length.
        Array.arraycopy(tacDenialSrc, 0, TACDenial, 0, tacDenialSrc.length);
        Array.arraycopy(tacOnlineSrc, 0, TACOnline, 0, tacOnlineSrc.length);
        Array.arraycopy(tacDefaultSrc, 0, TACDefault,
                0, tacDefaultSrc.length);
        Array.arraycopy(acquirerIdSrc, 0, AcquierId, 0, acquirerIdSrc.length);
        Array.arraycopy(dDOLSrc, 0, dDOL, 0, dDOLSrc.length);
        Array.arraycopy(tDOLSrc, 0, tDOL, 0, tDOLSrc.length);
        Array.arraycopy(versionSrc, 0, Version, 0, versionSrc.length);

        // 以下步骤有一个调用失败，都应该Init重新载入
        if (mAddAppFlag == true) {
            // An early return on the shared flag means a second caller never re-adds entries. A
            // failure part-way leaves the flag false, so the next call starts again from the first
            // entry, including those already accepted.
            return 0;
        }
         // AidLen tells the kernel how many leading bytes of the 17-byte AID buffer are
         // meaningful. It is reassigned before every entry because the AIDs differ in length (5 to
         // 16 bytes here).
         AidLen = 5;
        byte[] aidSrc1 = new byte[]
                {(byte) 0xA1, 0x22, 0x33, 0x44, 0x55};
        // Every AID lives in a 17-byte zeroed buffer, and only the first AidLen bytes carry the
        // identifier.
        byte[] aid1 = new byte[17];
        Array.arraycopy(aidSrc1, 0, aid1, 0, aidSrc1.length);
         FloorLimitCheck = 0x01;
        // Every entry is built from the same local arrays and scalars, so changing a default above
        // changes every entry that does not pass its own replacement.
        EMV_APPLIST EMV_TEST_ANOD = new EMV_APPLIST(AppName, aid1, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);

        // Each add is checked at once. On any nonzero code the method logs it and returns that
        // code without setting the flag, leaving the remaining entries unadded.
        ret = api.EmvLib_AddApp(EMV_TEST_ANOD);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        byte[] aidSrc2 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
                        0x07, 0x08, 0x09};
        byte[] aid2 = new byte[17];
        Array.arraycopy(aidSrc2, 0, aid2, 0, aidSrc2.length);
         AidLen = 16;
         FloorLimitCheck = 0x01;
        EMV_APPLIST EMV_TEST_ANOE = new EMV_APPLIST(AppName, aid2, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(EMV_TEST_ANOE);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        byte[] aidSrc3 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, (byte) 0x99, (byte) 0x90, (byte) 0x90};
        byte[] aid3 = new byte[17];
        Array.arraycopy(aidSrc3, 0, aid3, 0, aidSrc3.length);
        AidLen = 7;
         FloorLimitCheck = 0x01;
        EMV_APPLIST EMV_TEST_APP = new EMV_APPLIST(AppName, aid3, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(EMV_TEST_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // JCB
        byte[] aidSrc4 = new byte[]
                {(byte) 0xF1, 0x23, 0x45, 0x67, (byte) 0x89, 0x01, 0x23};
        byte[] aid4 = new byte[17];
        Array.arraycopy(aidSrc4, 0, aid4, 0, aidSrc4.length);
         AidLen = 7;
         FloorLimitCheck = 0x01;
        EMV_APPLIST JCB_TEST_APP = new EMV_APPLIST(AppName, aid4, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(JCB_TEST_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // VSDC
        byte[] aidSrc5 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10};
        byte[] aid5 = new byte[17];
        Array.arraycopy(aidSrc5, 0, aid5, 0, aidSrc5.length);
         AidLen = 7;
         FloorLimitCheck = 0x01;


        // These two values are never reset, so this entry and every later one that passes
        // EC_bTermLimitCheck and EC_TermLimit carry check = 1 and limit = 100000. The last entry
        // passes its own copies of the same values.
        EC_bTermLimitCheck = 0x01;
        EC_TermLimit = 100000;

        EMV_APPLIST VSDC_APP = new EMV_APPLIST(AppName, aid5, AidLen, SelFlag,
                Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(VSDC_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // VSDC
        byte[] aidSrc6 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x03};
        byte[] aid6 = new byte[17];
        Array.arraycopy(aidSrc6, 0, aid6, 0, aidSrc6.length);
         AidLen = 8;
         FloorLimitCheck = 0x01;
        EMV_APPLIST VSDC_APP3 = new EMV_APPLIST(AppName, aid6, AidLen, SelFlag,
                Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(VSDC_APP3);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // VSDC
        byte[] aidSrc7 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x04};
        byte[] aid7 = new byte[17];
        Array.arraycopy(aidSrc7, 0, aid7, 0, aidSrc7.length);
         AidLen = 8;
         FloorLimitCheck = 0x01;
        EMV_APPLIST VSDC_APP4 = new EMV_APPLIST(AppName, aid7, AidLen, SelFlag,
                Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(VSDC_APP4);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // VSDC
        byte[] aidSrc8 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x05};
        byte[] aid8 = new byte[17];
        Array.arraycopy(aidSrc8, 0, aid8, 0, aidSrc8.length);
         AidLen = 8;
         FloorLimitCheck = 0x01;
        EMV_APPLIST VSDC_APP5 = new EMV_APPLIST(AppName, aid8, AidLen, SelFlag,
                Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(VSDC_APP5);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // VSDC
        byte[] aidSrc9 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x06};
        byte[] aid9 = new byte[17];
        Array.arraycopy(aidSrc9, 0, aid9, 0, aidSrc9.length);
         AidLen = 8;
         FloorLimitCheck = 0x01;
        EMV_APPLIST VSDC_APP6 = new EMV_APPLIST(AppName, aid9, AidLen, SelFlag,
                Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(VSDC_APP6);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // VSDC
        byte[] aidSrc10 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x07};
        byte[] aid10 = new byte[17];
        Array.arraycopy(aidSrc10, 0, aid10, 0, aidSrc10.length);
         AidLen = 8;
         FloorLimitCheck = 0x01;
        EMV_APPLIST VSDC_APP7 = new EMV_APPLIST(AppName, aid10, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(VSDC_APP7);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // 测试卡
        byte[] aidSrc11 = new byte[]
                {(byte) 0xD1, 0x56, 0x00, 0x00, 0x01, 0x01, 0x01};
        byte[] aid11 = new byte[17];
        Array.arraycopy(aidSrc11, 0, aid11, 0, aidSrc11.length);
         AidLen = 7;
         FloorLimitCheck = 0x01;

        // This entry differs from the defaults only in the version bytes passed in place of
        // Version.
        byte[] testVersion = new byte[3];
        byte[] testVersionSrc = new byte[]
                {0x00, 0x01, 0x00};
        Array.arraycopy(testVersionSrc, 0, testVersion, 0,
                testVersionSrc.length);

        EMV_APPLIST TEST_APP = new EMV_APPLIST(AppName, aid11, AidLen, SelFlag,
                Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, testVersion,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(TEST_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // EMV TEST
        byte[] aidSrc12 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, (byte) 0x99, (byte) 0x99, 0x01};
        byte[] aid12 = new byte[17];
        Array.arraycopy(aidSrc12, 0, aid12, 0, aidSrc12.length);
        AidLen = 6;
         FloorLimitCheck = 0x01;
        EMV_APPLIST EMV_TEST2_APP = new EMV_APPLIST(AppName, aid12, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(EMV_TEST2_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // JCB TEST
        byte[] aidSrc13 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x65, 0x10, 0x10};
        byte[] aid13 = new byte[17];
        Array.arraycopy(aidSrc13, 0, aid13, 0, aidSrc13.length);
         AidLen = 7;
         FloorLimitCheck = 0x01;
        EMV_APPLIST JCB_TEST2_APP = new EMV_APPLIST(AppName, aid13, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(JCB_TEST2_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // MASTER TEST
        byte[] aidSrc14 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10};
        byte[] aid14 = new byte[17];
        Array.arraycopy(aidSrc14, 0, aid14, 0, aidSrc14.length);
        AidLen = 7;
        FloorLimitCheck = 0x01;
        EMV_APPLIST MASTER_TEST_APP = new EMV_APPLIST(AppName, aid14, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, Version,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(MASTER_TEST_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // AMEX TEST
        byte[] aidSrc15 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x00, 0x25, 0x01, 0x05, 0x01};
        byte[] aid15 = new byte[17];
        Array.arraycopy(aidSrc15, 0, aid15, 0, aidSrc15.length);
        AidLen = 8;
         FloorLimitCheck = 0x01;
        // This entry replaces the TACs, acquirer ID, DDOL, TDOL and version with its own arrays,
        // while the scalar settings stay shared.
        byte[] amexVersion = new byte[3];
        byte[] amexVersionSrc = new byte[]
                {0x00, 0x01, 0x00};
        Array.arraycopy(amexVersionSrc, 0, amexVersion, 0,
                amexVersionSrc.length);
        byte[] amexTacDenial = new byte[6];
        byte[] amexTacOnline = new byte[6];
        byte[] amexTacDefault = new byte[6];
        byte[] amexAcquirerId = new byte[7]; // 收单行标识
        byte[] amexDDOL = new byte[256];
        byte[] amexTDOL = new byte[256];
        // These sources are never filled, so all three TAC buffers passed for this entry are
        // entirely zero.
        byte[] amexTacDenialSrc = new byte[5];
        byte[] amexTacOnlineSrc = new byte[5];
        byte[] amexTacDefaultSrc = new byte[5];
        byte[] amexAcquirerIdSrc = new byte[]
                {0x00, 0x00, 0x00, 0x12, 0x34, 0x56};
        byte[] amexDDOLSrc = new byte[]
                {0x03, (byte) 0x9f, 0x37, 0x04};
        // This TDOL source is three bytes, copied into a 256-byte zeroed buffer like the others.
        byte[] amexTDOLSrc = new byte[]
                {(byte) 0x9f, 0x37, 0x04};

        Array.arraycopy(amexTacDenialSrc, 0, amexTacDenial, 0,
                amexTacDenialSrc.length);
        Array.arraycopy(amexTacOnlineSrc, 0, amexTacOnline, 0,
                amexTacOnlineSrc.length);
        Array.arraycopy(amexTacDefaultSrc, 0, amexTacDefault, 0,
                amexTacDefaultSrc.length);
        Array.arraycopy(amexAcquirerIdSrc, 0, amexAcquirerId, 0,
                amexAcquirerIdSrc.length);
        Array.arraycopy(amexDDOLSrc, 0, amexDDOL, 0, amexDDOLSrc.length);
        Array.arraycopy(amexTDOLSrc, 0, amexTDOL, 0, amexTDOLSrc.length);

        EMV_APPLIST AMEX_TEST_APP = new EMV_APPLIST(AppName, aid15, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold,
                amexTacDenial, amexTacOnline, amexTacDefault, amexAcquirerId,
                amexDDOL, amexTDOL, amexVersion, RiskManData,
                EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(AMEX_TEST_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // DISCOVER
        byte[] aidSrc16 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x01, 0x52, 0x30, 0x10};
        byte[] aid16 = new byte[17];
        Array.arraycopy(aidSrc16, 0, aid16, 0, aidSrc16.length);
        AidLen = 7;
         FloorLimitCheck = 0x01;
        // Only the version differs here; the TACs, acquirer ID and DOLs are the shared defaults.
        byte[] discoverVersion = new byte[3];
        byte[] discoverVersionSrc = new byte[]
                {0x00, 0x01, 0x00};
        Array.arraycopy(discoverVersionSrc, 0, discoverVersion, 0,
                discoverVersionSrc.length);
        EMV_APPLIST DISCOVER_TEST_APP = new EMV_APPLIST(AppName, aid16, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, discoverVersion,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(DISCOVER_TEST_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // CUP
        byte[] aidSrc17 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x02};
        byte[] aid17 = new byte[17];
        Array.arraycopy(aidSrc17, 0, aid17, 0, aidSrc17.length);
        AidLen = 8;
         FloorLimitCheck = 0x01;
        // Same pattern: shared defaults with a replaced version array.
        byte[] cupVersion = new byte[3];
        byte[] cupVersionSrc = new byte[]
                {0x00, 0x30, 0x00};
        Array.arraycopy(cupVersionSrc, 0, cupVersion, 0,
                cupVersionSrc.length);
        EMV_APPLIST CUP_TEST_APP = new EMV_APPLIST(AppName, aid17, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, cupVersion,
                RiskManData, EC_bTermLimitCheck, EC_TermLimit, CL_bStatusCheck,
                CL_FloorLimit, CL_TransLimit, CL_CVMLimit, TermQuali_byte2);
        ret = api.EmvLib_AddApp(CUP_TEST_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // PBOC
        byte[] aidSrc18 = new byte[]
                {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01};
        byte[] aid18 = new byte[17];
        Array.arraycopy(aidSrc18, 0, aid18, 0, aidSrc18.length);
        AidLen = 7;
         FloorLimitCheck = 0x01;
        byte[] pbocVersion = new byte[3];
        byte[] pbocVersionSrc = new byte[]
                {0x00, 0x30, 0x00};
        Array.arraycopy(pbocVersionSrc, 0, pbocVersion, 0,
                pbocVersionSrc.length);

        // These locals take the place of EC_bTermLimitCheck and EC_TermLimit for the last entry
        // and hold the same values (1 and 100000).
        byte pbocEcTermLimitCheck = 0x01;
        long pbocEcTermLimit = 100000;
        EMV_APPLIST PBOC_TEST_APP = new EMV_APPLIST(AppName, aid18, AidLen,
                SelFlag, Priority, TargetPer, MaxTargetPer, FloorLimitCheck,
                RandTransSel, VelocityCheck, FloorLimit, Threshold, TACDenial,
                TACOnline, TACDefault, AcquierId, dDOL, tDOL, pbocVersion,
                RiskManData, pbocEcTermLimitCheck, pbocEcTermLimit,
                CL_bStatusCheck, CL_FloorLimit, CL_TransLimit, CL_CVMLimit,
                TermQuali_byte2);
        ret = api.EmvLib_AddApp(PBOC_TEST_APP);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_AddApp: ret = " + ret);
            return ret;
        }

        // Reached only when all eighteen EmvLib_AddApp calls have returned 0.
        mAddAppFlag = true;

        return 0;
    }

    /**
     * Reads chosen card data into caller buffers. ICType 0 means contact and 1 means contactless.
     * TagList holds one request code per wanted tag, UserInfo receives coded records, and
     * IcTrack2Data receives raw track-2 bytes. Returns 0 on success and -1 on any failure.
     */
    public int SDSS_GetICCardInfo(int ICType, byte[] AIDList, byte[] TagList, byte[] UserInfo, byte[] IcTrack2Data) {

        switch (ICType) {
            case 0:   // 接触
                // Closes slot 0 first, ignoring its status, so that each call detects and opens
                // the card from a closed state.
                api.Icc_Close((byte) 0x00);

                ret = api.Icc_Detect((byte) 0);
                if (ret != 0) {
                    LogUtil.v(tag, "Icc_Detect: ret = " + ret);
                    return -1;
                }

                byte[] ATR = new byte[100];
                // Powers up slot 0 into a 100-byte ATR buffer. The ATR itself is not used
                // afterwards.
                ret = api.Icc_Open((byte) 0, (byte) 0x01, ATR);
                if (ret != 0) {
                    LogUtil.v(tag, "Icc_Open: ret = " + ret);
                    return -1;
                }
                break;
            case 1:   // 非接
                // The field is closed before opening, with its status ignored, for the same reason
                // as the contact path.
                api.Picc_Close();
                ret = api.Picc_Open();
                if (ret != 0) {
                    LogUtil.v(tag, "Picc_Open: ret = " + ret);
                    return -1;
                }

                byte[] CardType = new byte[3];
                byte[] SerialNo = new byte[50];
                byte mode = 0x41;
                // CardType and SerialNo are filled by the check but not read afterwards. Only a
                // nonzero status stops the flow.
                ret = api.Picc_Check(mode, CardType, SerialNo);
                if (ret != 0) {
                    LogUtil.v(tag, "Picc_Check: ret = " + ret);
                    return -1;
                }
                break;
            // Any other ICType skips card setup. The method still runs Init, AddApp, amounts, list
            // and selection, then returns -1 at the processing branch below.
            default:
                break;
        }
        // Init must come before Emv_AddApp, because the application entries are added to the
        // kernel that this call sets up.
        ret = api.EmvLib_Init();
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_Init: ret = " + ret);
            return -1;
        }
        ret = Emv_AddApp();
        if (ret != 0) {
            LogUtil.v(tag, "Emv_AddApp: ret = " + ret);
            return -1;
        }

        // Both amounts are passed by value as zero. This step only reads card data and does not
        // need a real amount.
        int AuthAmount = 0;
        int OtherAmount = 0;
        ret = api.EmvLib_CoreGetAmt(AuthAmount, OtherAmount);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_CoreGetAmt: ret = " + ret);
            return -1;
        }

        int[] Num = new int[1];
        byte[] Aid = new byte[180];
        // Aid (180 bytes) and Num receive the candidate list. Only the status is checked, because
        // selection below always takes index 0.
        ret = api.EmvLib_CreatAppList((byte) ICType, (byte) 0, Aid, Num);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_CreatAppList: ret = " + ret);
            return -1;
        }

        // Always selects the first candidate, so the order in which the kernel lists matches
        // decides the application used.
        ret = api.EmvLib_SetSelectApp((byte) 0);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_SetSelectApp: ret = " + ret);
            return -1;
        }

        byte[] IfGoOnline = new byte[1];
        byte[] IfNeedPin = new byte[1];
        // Contact and contactless use different pre-online routines. Their IfGoOnline and
        // IfNeedPin outputs are not consulted here.
        if (ICType == 0) {
            ret = api.EmvLib_ProcTransBeforeOnline((byte) ICType, 1, IfGoOnline, IfNeedPin);
        } else if (ICType == 1) {
            ret = api.EmvLib_ProcCLTransBeforeOnline((byte) ICType, 1, IfGoOnline, IfNeedPin);
        } else {
            return -1;
        }

        if (ret != 0) {
            LogUtil.e(tag, "EmvLib_ProcTransBeforeOnline: ret = " + ret);
            return -1;
        }

        // Converts each request byte to its tag string through the byte-to-string table. Unknown
        // codes become empty strings.
        String[] Tag = new String[TagList.length];

        LogUtil.v(tag, "TagList = " + ByteUtil.bytearrayToHexString(TagList, TagList.length));

        for (int i = 0; i < TagList.length; i++) {

            Tag[i] = getTags(TagList[i]);

        }

        int[] len = new int[1];
        byte[] dataOut = new byte[2048];

        // dataOut receives the kernel's TLV data for the requested tags, with its byte count in
        // len[0].
        ret = api.EmvLib_GetTags(Tag, dataOut, len);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_GetTags: ret = " + ret);
            return -1;
        }

        // 将dataout转换成String进行索引
        String tagResult = ByteUtil.bytearrayToHexString0(dataOut, len[0]);
        // index is the write position in UserInfo, nIndex a tag position (first in hex characters,
        // then in bytes), and length the value size for the current record.
        int index = 0;
        int nIndex = 0;
        int length = 0;
        LogUtil.v(tag, "tagResult = " + tagResult);

        for (int i = 0; i < Tag.length; i++) {
            // Walks tagResult as TLV and returns the character offset of the tag, so requested
            // tags the kernel did not return are skipped rather than failing the call.
            nIndex = tagIndex(tagResult, Tag[i]);
            // 卡片没有返回的标签不打包
            if (nIndex == -1) {
                continue;
            }
            // Two hex characters make one byte, so halving gives the tag's byte offset in dataOut.
            // For example, a tag at character 20 starts at dataOut[10].
            nIndex = nIndex / 2;
            // Ensures the tag header can be read from dataOut and there is room in UserInfo for
            // the code byte plus three length digits.
            if (nIndex + 3 > dataOut.length || index + 4 > UserInfo.length) {
                LogUtil.v(tag, "tag data out of range: " + Tag[i]);
                return -1;
            }
            // 打包用户信息
            if (Tag[i].length() == 2) {
                // Each record starts with the one-byte request code mapped back from the tag
                // string, followed by three ASCII length digits and then the value.
                UserInfo[index] = getTags(Tag[i]);
                //打包LEN
                if (Tag[i].equals("5A")) {
                    // 获取5a的实际长度
                    length = dataOut[nIndex + 1] * 2;
                    // The value starts four hex characters after a one-byte tag (two for the tag,
                    // two for the length). A length byte of 0x80 or more is negative as a Java
                    // byte, and fits rejects it.
                    if (!fits(nIndex * 2 + 4, length, tagResult.length())) {
                        LogUtil.v(tag, "tag length out of range: " + Tag[i]);
                        return -1;
                    }
                    // 获取里面的数值
                    String subString = tagResult.substring(nIndex * 2 + 4, nIndex * 2 + 4 + length);
                    LogUtil.v(tag, "subString = " + subString);
                    // 含有填充位F时长度减一
                    if (subString.indexOf('F') != -1) {
                        // Any 'F' in the value drops one character. For example, 8 value bytes
                        // give 16 characters, reduced to 15, so the record header reads "015" and
                        // 15 characters are copied.
                        length = length - 1;
                    }
                } else {
                    // For other one-byte tags the record length is the hex-character count: twice
                    // the TLV length byte.
                    length = dataOut[nIndex + 1] * 2;
                }
                // For this tag the digits give the byte count but the copied value is hex
                // characters. For example, 19 bytes give length 38, digits "019", and 38
                // characters copied.
                if (Tag[i].equals("57")) {
                    UserInfo[index + 1] = (byte) (0x30 + (length / 2 / 100) % 10);
                    UserInfo[index + 2] = (byte) (0x30 + (length / 2 / 10) % 10);
                    UserInfo[index + 3] = (byte) (0x30 + (length / 2) % 10);
                } else {
                    // Writes the length as three ASCII decimal digits, so a length of 16 becomes
                    // "016". Lengths above 999 keep only the last three digits.
                    UserInfo[index + 1] = (byte) (0x30 + (length / 100) % 10);
                    UserInfo[index + 2] = (byte) (0x30 + (length / 10) % 10);
                    UserInfo[index + 3] = (byte) (0x30 + length % 10);
                }
                //打包值
                if (!fits(4 + nIndex * 2, length, tagResult.length()) || !fits(index + 4, length, UserInfo.length)) {
                    LogUtil.v(tag, "tag length out of range: " + Tag[i]);
                    return -1;
                }
                // Copies the value as hex-text characters from tagResult, not as raw bytes,
                // starting just past the tag and length characters.
                Array.arraycopy(tagResult.getBytes(), 4 + nIndex * 2, UserInfo, index + 4, length);
                // Moves past the four header bytes and the copied value so that the next record
                // follows directly.
                index = index + length + 4;

                // Track-2 data is also copied raw from dataOut, starting one byte after the tag
                // for length/2 bytes.
                if (Tag[i].equals("57")){
                if (!fits(nIndex + 2, length / 2, dataOut.length) || !fits(0, length / 2, IcTrack2Data.length)) {
                    LogUtil.v(tag, "track2 length out of range");
                    return -1;
                }
                //打包磁道2
                Array.arraycopy(dataOut, nIndex+2,
                        IcTrack2Data, 0, length/2);
                }
            } else if (Tag[i].length() == 4) {
                // Two-byte tags use the same record layout, but the TLV length byte sits at offset
                // nIndex + 2.
                UserInfo[index] = getTags(Tag[i]);
                if (Tag[i].equals("5F20")) {
                    // Unlike the other tags, this value is copied as raw bytes from dataOut, and
                    // its three digits give the byte count. For example, 12 bytes give "012"
                    // followed by 12 raw bytes.
                    length = dataOut[nIndex + 2];
                    if (!fits(3 + nIndex, length, dataOut.length) || !fits(index + 4, length, UserInfo.length)) {
                        LogUtil.v(tag, "tag length out of range: " + Tag[i]);
                        return -1;
                    }
                    UserInfo[index + 1] = (byte) (0x30 + (length / 100) % 10);
                    UserInfo[index + 2] = (byte) (0x30 + (length / 10) % 10);
                    UserInfo[index + 3] = (byte) (0x30 + length % 10);
                    Array.arraycopy(dataOut, 3 + nIndex, UserInfo, index + 4, length);
                    index = index + length + 4;
                } else {
                    // Other two-byte tags are copied as hex text, starting six characters after
                    // the tag (four for the tag, two for the length).
                    length = dataOut[nIndex + 2] * 2;
                    if (!fits(6 + nIndex * 2, length, tagResult.length()) || !fits(index + 4, length, UserInfo.length)) {
                        LogUtil.v(tag, "tag length out of range: " + Tag[i]);
                        return -1;
                    }
                    UserInfo[index + 1] = (byte) (0x30 + (length / 100) % 10);
                    UserInfo[index + 2] = (byte) (0x30 + (length / 10) % 10);
                    UserInfo[index + 3] = (byte) (0x30 + length % 10);
                    Array.arraycopy(tagResult.getBytes(), 6 + nIndex * 2, UserInfo, index + 4, length);
                    index = index + length + 4;
                }
            }
        }

        // ret here is the 0 left by EmvLib_GetTags, because every failure path has already
        // returned -1.
        LogUtil.v(tag, "UserInfo = " + new String(UserInfo).trim());
        LogUtil.v(tag, "UserInfo Hex = " + ByteUtil.bytearrayToHexString(UserInfo, 512));

        return ret;
    }

    /**
     * Runs a transaction up to the cryptogram. It applies fields parsed from TxData to the kernel,
     * processes to the online decision, and writes two tag dumps as ASCII hex: one into ARQC with
     * a length prefix and one into TrAppData without. Returns 0 on success and -1 on failure.
     */
    public int SDSS_GetARQC(int ICType, byte[] TxData, byte[] AIDList, byte[] ARQC, byte[] TrAppData) {

        int[] len = new int[1];
        int authAmount = 0;
        int backAmount = 0;
        // TxData is read as text. Each field is a marker character followed by three decimal
        // digits giving the value length and then the value characters.
        String TxDataString = new String(TxData);
        LogUtil.v(tag, "txDataString = " + TxDataString);
        int nIndex = 0;
        int Lens = 0;
        String authAmountString = null;
        String backAmountString = null;
        byte[] Date = null;

        //卡设置
        switch (ICType) {
            // Card setup matches SDSS_GetICCardInfo. There is no default branch, so other types
            // reach Init without any card opened.
            case 0:   // 接触
                api.Icc_Close((byte) 0x00);

                ret = api.Icc_Detect((byte) 0);
                if (ret != 0) {
                    LogUtil.v(tag, "Icc_Detect: ret = " + ret);
                    return -1;
                }

                byte[] ATR = new byte[100];
                ret = api.Icc_Open((byte) 0, (byte) 0x01, ATR);
                if (ret != 0) {
                    LogUtil.v(tag, "Icc_Open: ret = " + ret);
                    return -1;
                }
                break;
            case 1:   // 非接
                api.Picc_Close();
                ret = api.Picc_Open();
                if (ret != 0) {
                    LogUtil.v(tag, "Picc_Open: ret = " + ret);
                    return -1;
                }

                byte[] CardType = new byte[3];
                byte[] SerialNo = new byte[50];
                byte mode = 0x41;
                ret = api.Picc_Check(mode, CardType, SerialNo);
                if (ret != 0) {
                    LogUtil.v(tag, "Picc_Check: ret = " + ret);
                    return -1;
                }
                break;
        }

        // This path calls EmvLib_Init but not Emv_AddApp, so it relies on whatever application
        // table the kernel has after init.
        ret = api.EmvLib_Init();
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_Init: ret = " + ret);
            return -1;
        }

        EMV_PARAM gTermParam = new EMV_PARAM();

        // The current terminal parameters are read first, so only the fields present in TxData are
        // changed when they are written back.
        ret = api.EmvLib_GetParam(gTermParam);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_GetParam: ret = " + ret);
            return -1;
        }

        // Finds the first character with code 0x50. For example, a marker followed by
        // "012000000001000" gives Lens 12 and a value of "000000001000", which parses to 1000.
        nIndex = TxDataString.indexOf(0x50);

        if (nIndex != -1) {
            String sub = TxDataString.substring(nIndex + 1, nIndex + 4);
            Lens = Integer.parseInt(sub);
            authAmountString = TxDataString.substring(nIndex + 4, nIndex + 4 + Lens);
            // An odd length gets a leading zero. This leaves a decimal amount unchanged and makes
            // hex fields whole bytes; for example, a three-character value "100" becomes "0100".
            if (Lens % 2 != 0) {
                authAmountString = "0" + authAmountString;
            }
            authAmount = Integer.parseInt(authAmountString);
            LogUtil.v(tag, "authAmount = " + authAmount);
        }

        // The 0x51 field supplies the other amount, parsed the same way as the authorised amount.
        nIndex = TxDataString.indexOf(0x51);
        if (nIndex != -1) {
            String sub = TxDataString.substring(nIndex + 1, nIndex + 4);
            Lens = Integer.parseInt(sub);
            backAmountString = TxDataString.substring(nIndex + 4, nIndex + 4 + Lens);
            if (Lens % 2 != 0) {
                backAmountString = "0" + backAmountString;
            }
            backAmount = Integer.parseInt(backAmountString);
            LogUtil.v(tag, "backAmount = " + backAmount);
        }

        // The currency field is converted from hex text to bytes and stored in the terminal
        // parameters.
        nIndex = TxDataString.indexOf(0x52);
        if (nIndex != -1) {
            String sub = TxDataString.substring(nIndex + 1, nIndex + 4);
            Lens = Integer.parseInt(sub);
            String TransCurrCodeString = TxDataString.substring(nIndex + 4, nIndex + 4 + Lens);
            if (Lens % 2 != 0) {
                TransCurrCodeString = "0" + TransCurrCodeString;
            }
            gTermParam.setTransCurrCode(StringUtil.hexStringToBytes(TransCurrCodeString));
            LogUtil.v(tag, "TransCurrCodeString = " + TransCurrCodeString);
        }

        // The date field only has an effect when the 0x55 time field is also present.
        nIndex = TxDataString.indexOf(0x53);
        if (nIndex != -1) {
            String sub = TxDataString.substring(nIndex + 1, nIndex + 4);
            Lens = Integer.parseInt(sub);
            LogUtil.v(tag, "lens = " + Lens);
            String dateString = TxDataString.substring(nIndex + 4, nIndex + 4 + Lens);
            LogUtil.v(tag, "dateString = " + dateString);
            if (Lens % 2 != 0) {
                dateString = "0" + dateString;
            }
            nIndex = TxDataString.indexOf(0x55);
            if (nIndex != -1) {
                sub = TxDataString.substring(nIndex + 1, nIndex + 4);
                Lens = Integer.parseInt(sub);
                String dayString = TxDataString.substring(nIndex + 4, nIndex + 4 + Lens);
                if (Lens % 2 != 0) {
                    dayString = "0" + dayString;
                }
                LogUtil.v(tag, "dateString = " + dateString);
                LogUtil.v(tag, "dayString = " + dayString);
                // Joins the date and time, then drops the first two characters. An 8-character
                // date and a 6-character time give 14 characters, then 12, then 6 bytes for
                // Lib_SetTime.
                dateString = dateString + dayString;
                LogUtil.v(tag, "dateString = " + dateString);
                dateString = dateString.substring(2);
                Date = StringUtil.hexStringToBytes(dateString);
                LogUtil.v(tag, "date = " + ByteUtil.bytearrayToHexString(Date, Date.length));
                // Sets the terminal clock. Its status is not checked.
                api.Lib_SetTime(Date);
            }

        }

        nIndex = TxDataString.indexOf(0x54);
        if (nIndex != -1) {
            String sub = TxDataString.substring(nIndex + 1, nIndex + 4);
            Lens = Integer.parseInt(sub);
            String TransTypeString = TxDataString.substring(nIndex + 4, nIndex + 4 + Lens);
            if (Lens % 2 != 0) {
                TransTypeString = "0" + TransTypeString;
            }
            // Only the first byte of the converted hex becomes the transaction type.
            gTermParam.setTransType(StringUtil.hexStringToBytes(TransTypeString)[0]);
            LogUtil.v(tag, "TransTypeString = " + TransTypeString);
        }

        // Parameters must be written before the amounts and the application list, so the kernel
        // processes with the updated currency and type.
        ret = api.EmvLib_SetParam(gTermParam);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_SetParam: ret = " + ret);
            return -1;
        }

        // Passes the parsed amounts. Either one stays 0 when its marker is missing from TxData.
        ret = api.EmvLib_CoreGetAmt(authAmount, backAmount);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_CoreGetAmt: ret = " + ret);
            return -1;
        }

        int[] Num = new int[1];
        byte[] Aid = new byte[180];
        ret = api.EmvLib_CreatAppList((byte) ICType, (byte) 0, Aid, Num);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_CreatAppList: ret = " + ret);
            return -1;
        }

        ret = api.EmvLib_SetSelectApp((byte) 0);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_SetSelectApp: ret = " + ret);
            return -1;
        }

        byte[] IfGoOnline = new byte[1];
        byte[] IfNeedPin = new byte[1];
        if (ICType == 0) {
            ret = api.EmvLib_ProcTransBeforeOnline((byte) ICType, 1, IfGoOnline, IfNeedPin);
        } else if (ICType == 1) {
            ret = api.EmvLib_ProcCLTransBeforeOnline((byte) ICType, 1, IfGoOnline, IfNeedPin);
        } else {
            return -1;
        }

        if (ret != 0) {
            LogUtil.e(tag, "EmvLib_ProcTransBeforeOnline: ret = " + ret);
            return -1;
        }
        // Tags read back for the cryptogram dump, in this order, into one TLV buffer.
        String[] Tag = new String[]{"9F26", "9F27", "9F10", "9F37", "9F36", "95",
                "9F13", "9A", "9C", "9F02", "5F2A", "82", "9F1A",
                "9F03", "9F33", "5A", "5F34"};

        len = new int[1];
        byte[] dataOut = new byte[2048];

        ret = api.EmvLib_GetTags(Tag, dataOut, len);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_GetTags: ret = " + ret);
            return -1;
        }
        // ARQC must hold six prefix characters plus two hex characters per returned byte. For
        // example, 85 bytes need 176 characters.
        if (!fits(0, len[0], dataOut.length) || !fits(6, len[0] * 2, ARQC.length)) {
            LogUtil.v(tag, "ARQC length out of range: " + len[0]);
            return -1;
        }
        // Turns the byte count into three ASCII digits. For example, 85 gives the bytes 0x30, 0x38
        // and 0x35.
        byte[] tempLen = new byte[3];
        tempLen[0] = (byte) (0x30 + (len[0] / 100) % 10);
        tempLen[1] = (byte) (0x30 + (len[0] / 10) % 10);
        tempLen[2] = (byte) (0x30 + (len[0]) % 10);

        // Each digit byte is written as two characters from byteToHexString, so the three-digit
        // count takes six characters of ARQC.
        Array.arraycopy(ByteUtil.byteToHexString(tempLen[0]).getBytes(), 0, ARQC, 0, 2);
        Array.arraycopy(ByteUtil.byteToHexString(tempLen[1]).getBytes(), 0, ARQC, 2, 2);
        Array.arraycopy(ByteUtil.byteToHexString(tempLen[2]).getBytes(), 0, ARQC, 4, 2);
        // The TLV bytes follow the prefix as hex text, two characters per byte.
        Array.arraycopy(ByteUtil.bytearrayToHexString0(dataOut, len[0]).getBytes(), 0, ARQC, 6, len[0] * 2);

        LogUtil.v(tag, "ARQC=" + new String(ARQC).trim());

        // A second, longer tag list for the application-data dump. It replaces the first list and
        // buffer.
        Tag = new String[]{"5A", "5F20", "9F62", "9F61", "5726", "9F1F", "9F79", "9F77",
                "5F24", "5F34", "0C", "0D", "9F02", "9F03", "5F2A", "9A06",
                "9C","9F21","9F1A","9F4E","82","95","9F37","8C","8D"};
        len = new int[1];
        dataOut = new byte[2048];

        ret = api.EmvLib_GetTags(Tag, dataOut, len);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_GetTags: ret = " + ret);
            return -1;
        }

        // TrAppData gets no prefix, so it needs exactly two characters per returned byte.
        if (!fits(0, len[0], dataOut.length) || !fits(0, len[0] * 2, TrAppData.length)) {
            LogUtil.v(tag, "TrAppData length out of range: " + len[0]);
            return -1;
        }
        LogUtil.v(tag, "TrAppData = " + ByteUtil.bytearrayToHexString(dataOut,len[0]));
        Array.arraycopy(ByteUtil.bytearrayToHexString0(dataOut, len[0]).getBytes(), 0, TrAppData, 0, len[0] * 2);

        return ret;
    }

    /**
     * Completes the transaction using the host response in ARPC, read as hex text. It writes the
     * script results into ScriptResult and the tag 98 data into TC, both as ASCII hex. Txdata and
     * lpicappdata are only logged. Returns 0 on success and -1 on failure.
     */
    public int SDSS_ExecuteScript(int ICType, byte[] Txdata, byte[] ARPC, byte[] lpicappdata, byte[] ScriptResult, byte[] TC) {
        byte[] RspCode = null;
        // AuthCodeLen stays 0, so the kernel is given a zero length for this six-byte code.
        byte[] AuthCode = "123456".getBytes();
        int AuthCodeLen = 0;
        byte ucResult = 0;
        byte[] IAuthData = new byte[8];
        byte[] Script = null;
        int IAuthDataLen = 0;
        int ScriptLen = 0;
        // Reset so that a value left by an earlier call is never reported from this one.
        ret = -1;

        LogUtil.v(tag, "ICType = " + ICType);
        LogUtil.v(tag, "Txdata = " + new String(Txdata));
        LogUtil.v(tag, "ARPC = " + new String(ARPC));
        LogUtil.v(tag, "lpicappdata = " + new String(lpicappdata));

        String ARQCString = new String(ARPC);
        byte[] Result = new byte[1024];
        int[] RetLen = new int[1];

        // Looks up tag 91 by walking ARPC as TLV. When it is absent, RspCode stays null and
        // IAuthData stays eight zero bytes with length 0.
        int nIndex = tagIndex(ARQCString, "91");
        if (nIndex != -1) {
            if (!fits(nIndex + 2, 2, ARQCString.length())) {
                return -1;
            }
            String sub = ARQCString.substring(nIndex + 2, nIndex + 4);
            // The two characters after the tag are the value length in bytes, read as hex.
            IAuthDataLen = Integer.parseInt(sub, 16);
            LogUtil.v(tag, "IAuthDataLen = " + IAuthDataLen);
            if (!fits(nIndex + 4, IAuthDataLen * 2, ARQCString.length())) {
                return -1;
            }
            // Replaces the eight-byte default with exactly IAuthDataLen bytes taken from the tag
            // 91 value.
            IAuthData = StringUtil.hexStringToBytes(ARQCString.substring(nIndex + 4, nIndex + 4 + IAuthDataLen * 2));
            LogUtil.v(tag, "IAuthData = " + ByteUtil.bytearrayToHexString(IAuthData, IAuthDataLen));
            // The response code is the last two bytes of the tag 91 value. For "910A" plus 20
            // characters, the code comes from value characters 16 to 19.
            RspCode = StringUtil.hexStringToBytes(ARQCString.substring(nIndex + 4 + IAuthDataLen * 2 - 4, nIndex + 4 + IAuthDataLen * 2));
            LogUtil.v(tag, "RspCode = " + ByteUtil.bytearrayToHexString(RspCode, 2));
        }

        LogUtil.v(tag, "ucResult = " + ucResult);
        LogUtil.v(tag, "AuthCodeLen = " + AuthCodeLen);
        LogUtil.v(tag, "AuthCode = " + ByteUtil.bytearrayToHexString(AuthCode, AuthCodeLen));
        // Only the first 72 template found in the walk is passed to the kernel.
        nIndex = tagIndex(ARQCString, "72");
        if (nIndex != -1) {
            if (!fits(nIndex + 2, 2, ARQCString.length())) {
                return -1;
            }
            String sub = ARQCString.substring(nIndex + 2, nIndex + 4);
            // Adds two bytes for the tag and length, so the kernel gets the whole template. For
            // example, "7205..." gives ScriptLen 7, and 14 characters are taken from the tag
            // position onward.
            ScriptLen = Integer.parseInt(sub, 16) + 2;
            LogUtil.v(tag, "ScriptLen = " + ScriptLen);
            if (!fits(nIndex, ScriptLen * 2, ARQCString.length())) {
                return -1;
            }
            Script = StringUtil.hexStringToBytes(ARQCString.substring(nIndex, nIndex + ScriptLen * 2));
            LogUtil.v(tag, "Script = " + ByteUtil.bytearrayToHexString(Script, ScriptLen));

        }
        // 这里判断是接触还是非接，给参数调用接口
        if (ICType == 0) {
            // The contact completion receives the result flag, response code, auth code, issuer
            // data and script.
            ret = api.EmvLib_ProcTransComplete(ucResult, RspCode, AuthCode, AuthCodeLen, IAuthData, IAuthDataLen, Script, ScriptLen);
        } else if (ICType == 1) {
            // The contactless completion receives only the response and auth codes. Issuer data
            // and script are not passed.
            ret = api.EmvLib_ProcCLTransComplete((byte) 0x00, RspCode, AuthCode, AuthCodeLen);
        } else {
            return -1;
        }

        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_ProcCLTransComplete: ret = " + ret);
            return -1;
        }

        // Result (1024 bytes) and RetLen receive the script-processing result bytes from the
        // kernel.
        ret = api.EmvLib_GetScriptResult(Result, RetLen);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_GetScriptResult: ret = " + ret);
            return -1;
        }

        // ScriptResult needs six header characters plus two per result byte. For example, 5 bytes
        // need 16 characters.
        if (!fits(0, RetLen[0], Result.length) || !fits(6, RetLen[0] * 2, ScriptResult.length)) {
            LogUtil.v(tag, "ScriptResult length out of range: " + RetLen[0]);
            return -1;
        }

        // The output always starts with the text "DF31" followed by a two-digit decimal count.
        Array.arraycopy("DF31".getBytes(), 0, ScriptResult, 0, 4);

        // Counts below ten get a leading zero, so 5 becomes "05". Only the first two characters of
        // the count are ever copied.
        if (RetLen[0] > 9) {
            Array.arraycopy((RetLen[0]+"").getBytes(), 0, ScriptResult, 4, 2);
        } else {
            Array.arraycopy(("0"+RetLen[0]).getBytes(), 0, ScriptResult, 4, 2);
        }

        // The result bytes follow as hex text; with the 5-byte example the output reads "DF3105"
        // plus 10 characters.
        Array.arraycopy(ByteUtil.bytearrayToHexString0(Result, RetLen[0]).getBytes(), 0, ScriptResult, 6, RetLen[0] * 2);

        LogUtil.v("---", "ScriptResult == " + new String(ScriptResult).trim());

        // Reads tag 98 back after completion, into a 256-byte buffer.
        String[] Tag = new String[]{"98"};

        byte[] dataOut = new byte[256];
        int[] dataLen = new int[1];

        ret = api.EmvLib_GetTags(Tag, dataOut, dataLen);
        if (ret != 0) {
            LogUtil.v(tag, "EmvLib_GetTags: ret = " + ret);
            return -1;
        }

        // TC needs two characters per returned byte of the tag 98 TLV.
        if (!fits(0, dataLen[0], dataOut.length) || !fits(0, dataLen[0] * 2, TC.length)) {
            LogUtil.v(tag, "TC length out of range: " + dataLen[0]);
            return -1;
        }

        LogUtil.v("---", "EmvLib_GetTags TC == "+ByteUtil.bytearrayToHexString(dataOut,dataLen[0]));

        // Copies the returned TLV, header included, into TC as hex text.
        Array.arraycopy(ByteUtil.bytearrayToHexString0(dataOut, dataLen[0]).getBytes(), 0, TC, 0, dataLen[0]*2);

        LogUtil.v("---", "TC == " + new String(TC));

        return ret;
    }

    public int SDSS_GetDetail(int ICType, byte[] AIDList, byte[] TxDtailRet) {

        return -1;
    }

    /**
     * Checks that count items starting at offset fit within size. Subtracting instead of adding
     * avoids int overflow. For example, fits(6, 10, 16) is true and fits(6, 11, 16) is false, and
     * negative offsets or counts always fail.
     */
    private static boolean fits(int offset, int count, int size) {
        return offset >= 0 && count >= 0 && offset <= size - count;
    }

    // 按TLV结构逐项查找标签，返回它在十六进制串中的位置，没有时返回-1
    private static int tagIndex(String tlv, String tagName) {
        // A bad hex pair or a cut-off string throws inside the walk, and catching it turns the
        // rest of the string into "not found" rather than an error.
        try {
            // Requires at least four characters, enough for a one-byte tag and its length byte,
            // before each step.
            for (int i = 0; i + 4 <= tlv.length(); ) {
                // A first byte whose low five bits are all set means a two-byte tag. For example,
                // 0x9F gives 4 characters and 0x5A gives 2.
                int tagLen = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
                if (tagLen == tagName.length() && tlv.startsWith(tagName, i)) {
                    return i;
                }
                // Skips the tag, two length characters and the value. For example, "9F2608" at i
                // moves to i + 4 + 2 + 16 = i + 22. Only one-byte lengths are read.
                i += tagLen + 2 + (Integer.parseInt(tlv.substring(i + tagLen, i + tagLen + 2), 16) & 0xFF) * 2;
            }
        } catch (RuntimeException e) {
            // 其后不是TLV
        }
        return -1;
    }

    /**
     * Maps a one-byte request code to its tag string. It is the inverse of the string-to-byte
     * overload below over the same 17 pairs.
     */
    private String getTags(byte Tag) {
        String ss = "";
        switch (Tag) {
            case 0x41:
                ss = "5A";
                break;
            case 0x42:
                ss = "5F20";
                break;
            case 0x43:
                ss = "9F62";
                break;
            case 0x44:
                ss = "9F61";
                break;
            case 0x45:
                ss = "57";
                break;
            case 0x46:
                ss = "9F1F";
                break;
            case 0x47:
                ss = "9F79";
                break;
            case 0x48:
                ss = "9F77";
                break;
            case 0x49:
                ss = "5F24";
                break;
            case 0x4A:
                ss = "5F34";
                break;
            case 0x50:
                ss = "9F02";
                break;
            case 0x51:
                ss = "9F03";
                break;
            case 0x52:
                ss = "5F2A";
                break;
            case 0x53:
                ss = "9A";
                break;
            case 0x54:
                ss = "9C";
                break;
            case 0x55:
                ss = "9F21";
                break;
            case 0x57:
                ss="9F4E";
                break;
            // An unmapped code is logged and yields an empty string, which the caller still passes
            // to EmvLib_GetTags.
            default:
                LogUtil.v("TTTTTTTTTTTTTTTTT", "===========++++===========");
                break;
        }
        return ss;
    }

    /**
     * Maps a tag string back to its request code, which becomes the first byte of each UserInfo
     * record.
     */
    private byte getTags(String Tag) {
        byte ret = 0;

        if (Tag.equals("5A")) {
            ret = 0x41;
        } else if (Tag.equals("5F20")) {
            ret = 0x42;
        } else if (Tag.equals("9F62")) {
            ret = 0x43;
        } else if (Tag.equals("9F61")) {
            ret = 0x44;
        } else if (Tag.equals("57")) {
            ret = 0x45;
        } else if (Tag.equals("9F1F")) {
            ret = 0x46;
        } else if (Tag.equals("9F79")) {
            ret = 0x47;
        } else if (Tag.equals("9F77")) {
            ret = 0x48;
        } else if (Tag.equals("5F24")) {
            ret = 0x49;
        } else if (Tag.equals("5F34")) {
            ret = 0x4A;
        } else if (Tag.equals("9F02")) {
            ret = 0x50;
        } else if (Tag.equals("9F03")) {
            ret = 0x51;
        } else if (Tag.equals("5F2A")) {
            ret = 0x52;
        } else if (Tag.equals("9A")) {
            ret = 0x53;
        } else if (Tag.equals("9C")) {
            ret = 0x54;
        } else if (Tag.equals("9F21")) {
            ret = 0x55;
        } else if (Tag.equals("9F4E")) {
            ret = 0x57;
        } else {
            // A tag outside the table gets code 0. Every tag SDSS_GetICCardInfo packs comes from
            // the other overload, so packed records always get a mapped code.
            ret = 0x00;
        }

        return ret;
    }
}

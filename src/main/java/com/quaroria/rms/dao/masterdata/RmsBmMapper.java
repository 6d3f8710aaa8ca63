package com.quaroria.rms.dao.masterdata;

import com.quaroria.rms.dao.pub.DaoMapper;

/**
 * Maps RMS_BM rows by their column labels.
 */
public class RmsBmMapper extends DaoMapper {
}

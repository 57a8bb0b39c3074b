/*
 * There are only three pending kinds. Each one's step number is fixed and kept as a string.
 */
package com.ixrenix.ipush.core.data;

/**
 * A registration request waiting for its answer; operationId is the number of the step that takes
 * the answer.
 */
public enum RegOperation {
    GET_REG_ID("3"), SUBMIT_INFO("4"), SUBMIT_MANU_INFO("5");

    public final String operationId;

    RegOperation(String operationId) {
        this.operationId = operationId;
    }
}

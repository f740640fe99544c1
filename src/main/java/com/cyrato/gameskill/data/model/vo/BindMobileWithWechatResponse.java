/*
 * Holds the reply to a mobile-binding request: a result code, the mobile number and the user id.
 * isCurrentAccountBinding folds two of the possible result codes into a single yes/no answer.
 */
package com.cyrato.gameskill.data.model.vo;

public class BindMobileWithWechatResponse {

    private static final String RESULT_BOUND_CURRENT_ACCOUNT = "BOUND_CURRENT_ACCOUNT";
    private static final String RESULT_ALREADY_BOUND_CURRENT_ACCOUNT = "ALREADY_BOUND_CURRENT_ACCOUNT";

    private String bindResult;
    private String mobile;
    private Long userId;

    public String getBindResult() {
        return bindResult;
    }

    public String getMobile() {
        return mobile;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * Returns true only when bindResult equals one of the two constants. Any other code gives
     * false, and so does a null one. Because equals is called on the constant, a null bindResult
     * never throws.
     */
    public boolean isCurrentAccountBinding() {
        return RESULT_BOUND_CURRENT_ACCOUNT.equals(bindResult)
                || RESULT_ALREADY_BOUND_CURRENT_ACCOUNT.equals(bindResult);
    }

    public void setBindResult(String bindResult) {
        this.bindResult = bindResult;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}

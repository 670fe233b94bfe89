/*
 * Holds one custom error (code, message, detail and a confirm flag) and renders it as a block of
 * XML-style tags that the upload actions put into their replies. The field defaults apply until a
 * constructor or one of the set overloads replaces them. runAction only builds the text, while run
 * writes that same text to the response, so run needs an instance built with a response.
 */
package com.gardevio.transfer;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class GardevioCustomError {

    /**
     * run writes to this response; the no-argument constructor leaves it unset.
     */
    protected HttpServletResponse response;

    private String code = "1000";

    private String message = "커스텀 에러입니다.";

    private String detail = "커스텀 에러 상세 정보입니다.";

    private boolean confirm = true;

    private String encode = "UTF-8";

    public GardevioCustomError() {
    }

    public GardevioCustomError(HttpServletResponse response, String code,
            String message, String detail, boolean confirm) {
        this.response = response;
        this.code = code;
        this.message = message;
        this.detail = detail;
        this.confirm = confirm;
    }

    public GardevioCustomError(HttpServletResponse response) {
        this.response = response;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean getConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    /**
     * This overload always resets confirm to true, so an earlier setConfirm(false) does not carry
     * over; the four-argument form keeps the caller's choice.
     */
    public void set(String code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
        this.confirm = true;
    }

    public void set(String code, String message, String detail, boolean confirm) {
        this.code = code;
        this.message = message;
        this.detail = detail;
        this.confirm = confirm;
    }

    /**
     * The code appears twice, in file_code and file_customerrorcode. Only detail goes through
     * GardevioTransferBase.escapeXml; code and message are inserted as given. Each tag ends with a
     * newline, e.g. code 1002 gives "<file_code>1002</file_code>" as the first line.
     */
    public String runAction() {
        String returnValue = "<file_code>" + code + "</file_code>\n" +
                "<file_customerrorcode>" + code +
                "</file_customerrorcode>\n" +
                "<file_custommsg>" + message + "</file_custommsg>\n" +
                "<file_customdetail>" + GardevioTransferBase.escapeXml(detail) + "</file_customdetail>\n" +
                "<file_confirm>" + confirm + "</file_confirm>\n";

        return returnValue;
    }

    /**
     * println adds one more line break after the final tag; the writer is neither flushed nor
     * closed here.
     */
    public void run() throws IOException {
        PrintWriter out = response.getWriter();
        out.println(runAction());
    }
}

package com.valmetro.floating;

public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}

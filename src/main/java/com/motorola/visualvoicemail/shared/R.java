package com.motorola.visualvoicemail.shared;

public final class R {
}

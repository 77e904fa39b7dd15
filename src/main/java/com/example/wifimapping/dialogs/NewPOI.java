/*
 * Declares an empty public class in the dialogs package, with no members.
 */
package com.example.wifimapping.dialogs;

public class NewPOI {}

/*
 * Empty public class with no fields or methods, so it adds no behavior.
 */
package ru.quavinex.paranoia.Blockers;

public class SmsAvailable {
}

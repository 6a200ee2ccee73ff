/*
 * Has no fields, so any JSON object reply such as {} parses into it, and only success or failure
 * matters.
 */
package io.alderix.sdk.client.response;

public class UpdateMetadataResponse {
}

/*
 * Stand-in for the reporting platform's schema type AttachmentOutput: the request to deliver an output as an attachment.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class AttachmentOutput {
}

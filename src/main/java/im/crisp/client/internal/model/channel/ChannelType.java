/*
 * Names the channel kinds that ChannelModel maps to icons and open actions.
 */
package im.crisp.client.internal.model.channel;

/**
 * Kind of a contact channel of the website, one per key of the settings' "channels" object.
 */
public enum ChannelType {
    HELPDESK,
    EMAIL,
    PHONE,
    WHATSAPP
}

package parser;

import sys.ErrorState;

/**
 * Parses the login message sent from the DVR.
 */
public final class LoginParser {

    /**
     * Creates a new login parser.
     */
    public LoginParser() {
    }

    /**
     * Parses the message body.
     *
     * @param message the message for the body.
     */
    public final void parse(String message) {
        // Any exception here is reported as error 28, leaves loggedIn unchanged and no channels, so
        // reset() finds no half-built arrays. Causes include
        // a missing closing bracket, a non-numeric field, or fewer than 64 characters after the
        // device id marker.
        try {
            // The rejection texts are checked first. The first match reports its code and returns
            // before any field is set.
            int index = message.indexOf("Authentication Error");
            if (index != -1) {
                ErrorState.reportError(21);
                return;
            }
            index = message.indexOf("connecting full");
            if (index != -1) {
                ErrorState.reportError(22);
                return;
            }
            index = message.indexOf("another administrator");
            if (index != -1) {
                ErrorState.reportError(24);
                return;
            }
            index = message.indexOf("ID=[");
            if (index != -1) {
                // The message is cut after each key that is found, so a later key is only seen if
                // it appears after the earlier ones in the text.
                message = message.substring(index + 4, message.length());
                // The device id is always exactly 64 characters taken after the marker. No closing
                // bracket is looked for.
                deviceId = message.substring(0, 64);
            }

            index = message.indexOf("MODEL_ID=[");
            if (index != -1) {
                message = message.substring(index + 10, message.length());
                index = message.indexOf("]");
                modelId = Integer.parseInt(message.substring(0, index));
            }

            index = message.indexOf("BRAND_ID=[");
            if (index != -1) {
                message = message.substring(index + 10, message.length());
                index = message.indexOf("]");
                brandId = Integer.parseInt(message.substring(0, index));

                // Brand 4 is refused with error 25 before any channel data is read.
                if (brandId == 4) {
                    ErrorState.reportError(25);
                    return;
                }
            }

            // The channel count is required. Without it the login fails with error 100.
            index = message.indexOf("CHANNELS=[");
            if (index != -1) {
                message = message.substring(index + 10, message.length());
                index = message.indexOf("]");
                final int parsedCount = Integer.parseInt(message.substring(0, index));
                // Rejects negative counts, which would make the array allocation throw. Also caps
                // the count at the remaining text length, so a huge number cannot force huge
                // arrays.
                if (parsedCount < 0 || parsedCount > message.length()) {
                    ErrorState.reportError(28);
                    return;
                }
                channelCount = parsedCount;
                domeProtocols = new int[channelCount];

                index = message.indexOf("DOME_PROTOCOL=[");
                if (index != -1) {
                    message = message.substring(index + 15, message.length());
                    index = message.indexOf("]");

                    String temp = message.substring(0, index);
                    // Every value needs a trailing comma, including the last one. Parsing stops at
                    // the first value without one, and the remaining slots keep 0. With two
                    // channels, "3,5," gives [3, 5] but "3,5" gives [3, 0].
                    for (int i = 0; i < channelCount; ++i) {
                        index = temp.indexOf(",");

                        if (index != -1) {
                            domeProtocols[i] = Integer.parseInt(temp.substring(0, index));
                            if (i + 1 >= channelCount) {
                                break;
                            }
                            temp = temp.substring(index + 1, temp.length());
                        } else {
                            break;
                        }
                    }
                }

                String temp;

                // This array is created even when its key is absent, so later indexing up to
                // channelCount finds a slot holding null.
                domeProtocolNames = new String[channelCount];
                index = message.indexOf("DOME_PROTOCOL_NAME=[");
                if (index != -1) {
                    message = message.substring(index + 20, message.length());
                    index = message.indexOf("]");

                    temp = message.substring(0, index);
                    for (int i = 0; i < channelCount; ++i) {
                        index = temp.indexOf(",");

                        if (index != -1) {
                            domeProtocolNames[i] = temp.substring(
                                    0, index).trim();
                            if (i + 1 >= channelCount) {
                                break;
                            }
                            temp = temp.substring(index + 1, temp.length());
                        } else {
                            break;
                        }
                    }
                }

                domeIds = new int[channelCount];
                index = message.indexOf("DOME_ID=[");
                if (index != -1) {
                    message = message.substring(index + 9, message.length());
                    index = message.indexOf("]");

                    temp = message.substring(0, index);
                    for (int i = 0; i < channelCount; ++i) {
                        index = temp.indexOf(",");

                        if (index != -1) {
                            domeIds[i] = Integer.parseInt(temp.substring(
                                    0, index));
                            if (i + 1 >= channelCount) {
                                break;
                            }
                            temp = temp.substring(index + 1, temp.length());
                        } else {
                            break;
                        }
                    }
                }

                cameraTitles = new String[channelCount];
                index = message.indexOf("CAMERA_TITLE=[");
                if (index != -1) {
                    message = message.substring(index + 14, message.length());
                    index = message.indexOf("]");

                    temp = message.substring(0, index);
                    for (int i = 0; i < channelCount; ++i) {
                        index = temp.indexOf(",");

                        if (index != -1) {
                            cameraTitles[i] = temp.substring(
                                    0, index);
                            if (i + 1 >= channelCount) {
                                break;
                            }
                            temp = temp.substring(index + 1, temp.length());
                        } else {
                            break;
                        }
                    }
                }

                index = message.indexOf("TOTAL_PPS=[");
                if (index != -1) {
                    message = message.substring(index + 11, message.length());
                    index = message.indexOf("]");
                    totalPps = Float.parseFloat(message.substring(0, index));
                }

                String mjpegValue = null;
                String transcodeValue = null;
                index = message.indexOf("MJPEG=[");
                if (index != -1) {
                    message = message.substring(index + 7, message.length());
                    index = message.indexOf("]");
                    mjpegValue = message.substring(0, index);
                    if (mjpegValue.equals("1")) {
                    }
                }

                index = message.indexOf("TRANSCODER=[");
                if (index != -1) {
                    message = message.substring(index + 12, message.length());
                    index = message.indexOf("]");
                    transcodeValue = message.substring(0, index);
                    if (transcodeValue.equals("1")) {
                    }
                }
            } else {
                ErrorState.reportError(100);
                ErrorState.appendErrorText(":Error happens while parsing login message");
                return;
            }

            // Reached only when every step above has finished without an error return.
            loggedIn = true;
        } catch (Exception e) {
            channelCount = 0;
            ErrorState.reportError(28);
        }
    }

    /**
     * Returns the result of the authentication.
     *
     * @return 'true' if the user is logged in, 'false' otherwise.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Resets the state of the parser, freeing the memory pointed to by the
     * parser.
     */
    public final void reset() {
        // The arrays are cleared element by element and kept. Only the count is zeroed.
        deviceId = null;
        brandId = 0;
        modelId = 0;

        for (int i = 0; i < channelCount; i++) {
            domeProtocols[i] = 0;
            domeProtocolNames[i] = null;
            domeIds[i] = 0;
            cameraTitles[i] = null;
        }
        channelCount = 0;
        totalPps = 0;
        loggedIn = false;
    }

    /**
     * Gets the device id.
     *
     * @return the device id.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Gets the device model id.
     *
     * @return the device model identifier.
     */
    public int getModelId() {
        return modelId;
    }

    /**
     * Gets the number of channels.
     *
     * @return the channel count.
     */
    public final int getChannelCount() {
        return channelCount;
    }

    /**
     * Gets the dome protocol of the given channel.
     *
     * @param channel the channel for which the dome protocol id is
     *                requested.
     * @return the dome protocol id. The default value is zero.
     */
    public int getDomeProtocol(int channel) {
        // Channels are numbered from 1, so channel n reads element n-1. A channel above the count
        // or below 1 gives 0.
        if (channel > channelCount || channel < 1) {
            return 0;
        }
        return domeProtocols[channel - 1];
    }

    /**
     * Gets the dome id of the given channel.
     *
     * @param channel the channel for which the dome id is requested.
     * @return the dome id. The default value is zero.
     */
    public int getDomeId(int channel) {
        if (channel > channelCount || channel < 1) {
            return 0;
        }
        return domeIds[channel - 1];
    }

    /**
     * Gets the camera title of the given channel.
     *
     * @param channel the channel for which the camera title is requested.
     * @return the camera title, or "unknow" if the channel number is not
     *         within range.
     */
    public String getCameraTitle(int channel) {
        // An out-of-range channel gives the literal "unknow". A title slot that was never filled
        // returns null.
        if (channel > channelCount || channel < 1) {
            return "unknow";
        }
        return cameraTitles[channel - 1];
    }

    /**
     * Gets the total PPS.
     *
     * @return the total PPS.
     */
    public float getTotalPps() {
        return totalPps;
    }

    private String deviceId = null;
    private int modelId = 0;
    private int brandId = 0;
    private int channelCount = 0;
    private int[] domeProtocols;
    private String[] domeProtocolNames;
    private int[] domeIds;
    private String[] cameraTitles;
    private float totalPps = 0;
    private boolean loggedIn = false;
}

/*
 * Groups a provider's ID, URL, verification token, name, user ID and status as required strings.
 */
package providers

/**
 * Status is a free-form string rather than a closed set of values.
 */
case class ProviderDetails(providerId: String,
                           providerUrl: String,
                           managementServerVerificationToken: String,
                           providerName: String,
                           userId: String,
                           providerStatus: String)

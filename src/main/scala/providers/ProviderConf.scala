/*
 * Holds a provider's optional RAM, vCPU, storage, VM and network allowances in one immutable
 * record.
 */
package providers

/**
 * Each value stays a raw string, with None meaning it was not given; nothing here parses it.
 */
case class ProviderConf(providerAllowedRam: Option[String],
                        providerAllowedVcpu: Option[String],
                        providerAllowedStorage: Option[String],
                        providerAllowedVms: Option[String],
                        providerAllowedNetworks: Option[String])

/*
 * Immutable case classes for one provider's metrics: provider-wide values keyed by name, plus
 * named, timestamped values per VM and per network.
 */
package monitoring.kafka.models

/**
 * Has no name field; its name is its key in ProviderMessage.metrics.
 */
case class ProviderMetric(
    value: Double,
    timestamp: Long
)
case class VmMetric(
    metric: String,
    value: Double,
    timestamp: Long
)
case class Vm(
    vm_name: String,
    metrics: List[VmMetric]
)
case class NetworkMetric(
    metric: String,
    value: Double,
    timestamp: Long
)
case class Network(
    network_name: String,
    metrics: List[NetworkMetric]
)
case class ProviderMessage(
    provider_id: String,
    provider_url: String,
    metrics: Map[String, ProviderMetric],
    vms: List[Vm],
    networks: List[Network]
)

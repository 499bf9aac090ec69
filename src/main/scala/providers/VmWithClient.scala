package providers

/**
  * Represents summary of Virtual Machine
  */
case class VmWithClient(vmId: String,
                        vmName: Option[String],
                        clientUserId: Option[String],
                        clientUsername: Option[String],
                        clientEmail: Option[String],
                        clientProfileName: Option[String])

/*
 * Groups a tenant and its queue metrics, customer orgs, technicians, customers, devices, support
 * requests and sessions into one serializable snapshot.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding input that lacks a key yields Tenant() or an empty
 * list.
 */
@Serializable
data class DashboardSnapshot(
    val tenant: Tenant = Tenant(),
    val queueMetrics: List<QueueMetric> = emptyList(),
    val customerOrgs: List<CustomerOrg> = emptyList(),
    val technicians: List<TechnicianUser> = emptyList(),
    val customers: List<CustomerUser> = emptyList(),
    val devices: List<Device> = emptyList(),
    val supportRequests: List<SupportRequest> = emptyList(),
    val sessions: List<Session> = emptyList()
)

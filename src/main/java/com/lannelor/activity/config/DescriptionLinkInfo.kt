/*
 * Holds the SsoAction that a changelog item's description links to.
 */
package com.lannelor.activity.config

import ssoserver.SsoAction

data class DescriptionLinkInfo(val ssoAction: SsoAction)

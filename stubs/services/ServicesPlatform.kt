// Stand-in for the Play-services fused location provider (no Play services on this build's
// devices or under test): answers from Android's own location service.
package services

import android.content.Context
import basic.BasicPlatform

class ServicesPlatform(context: Context) : BasicPlatform(context)

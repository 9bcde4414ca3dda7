/*
 * Builds one VMS device record for an i-PRO VideoInsight server from creation-template parameters.
 * The nested factory proposes default parameters and checks the requested physical parent.
 * generateData then applies those parameters to a new VMS and fills any port or communication type
 * they left unset. It attaches the VMS under the parent device, makes its name unique and returns
 * it as a one-item result.
 */
package z9.drivers.video.ipro

import org.hibernate.Session
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevType
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.evt.EvtDevRef

@Obfuscate
class DevCreationTemplateData_VMS_IPRO_VIDEOINSIGHT(nodeId: Long?,
	devCreationTemplateParams: DevCreationTemplateParams,
	parentRef: EvtDevRef?):
	DevCreationTemplateData(nodeId, null, devCreationTemplateParams) {

	class Factory: DevCreationTemplateDataFactory {
		override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
			val params = DevCreationTemplateParams(type)
			params.authenticationType = DevAuthenticationType.USERNAME_PASSWORD
			params.port = VideoInsightApiClient.DEFAULT_PORT
			params.vmsCommType = VMSCommType.HTTPS
			return params
		}

		override fun createTemplateData(nodeId: Long?,
			language: String,
			devCreationTemplateParams: DevCreationTemplateParams,
			dataLayouts: List<DataLayout>): DevCreationTemplateData {
			val parent = devCreationTemplateParams.physicalParent
			// A null parent passes this check, but generateData rejects a null parentDev, so the
			// parent type is validated on the params here and again on the Dev actually passed in.
			if (parent != null && parent.devType != DevType.NODE_DEV && parent.devType != DevType.IO_CONTROLLER) {
				throw IllegalArgumentException("Parent must be NODE_DEV or IO_CONTROLLER")
			}
			return DevCreationTemplateData_VMS_IPRO_VIDEOINSIGHT(nodeId, devCreationTemplateParams, parent)
		}
	}

	override fun generateData(session: Session, node: Node, parentDev: Dev?, account: Account?): DevCreationTemplateDataResult {
		requireNotNull(parentDev) { "Missing parentDev" }
		require(parentDev.devType == DevType.NODE_DEV || parentDev.devType == DevType.IO_CONTROLLER) {
			"Parent must be NODE_DEV or IO_CONTROLLER"
		}

		val dataList = ArrayList<VMS>()
		val vms = VMS()

		vms.devConfig.devCreationTemplateType = devCreationTemplateParams.type
		vms.name = "i-PRO VideoInsight"
		vms.autoSetName = false

		// Applied after the fixed name and before the fallbacks below, so the fallbacks only cover
		// values still unset once the params are in.
		devCreationTemplateParams.applyTo(vms, session)

		// Zero counts as missing, so a port of 0 becomes the default port, the same as null.
		if (vms.port == null || vms.port == 0) {
			vms.port = VideoInsightApiClient.DEFAULT_PORT
		}

		if (vms.vmsConfig.commType == null) vms.vmsConfig.commType = VMSCommType.HTTPS

		vms.setEnabled(true)
		vms.devMod = devCreationTemplateParams.type.devMod

		vms.physicalParent = parentDev
		// Sets the link in both directions, so the parent's children collection also holds the new
		// VMS.
		parentDev.physicalChildren.add(vms)

		DbFacade.setDevPlatformAuto(vms)
		vms.node = node
		vms.account = account

		// Runs after node and account are assigned, so the name check sees the finished record.
		UniqueNameHelper.ensureNameUnique_Dev(vms, session)

		dataList.add(vms)
		return DevCreationTemplateDataResult(dataList)
	}
}

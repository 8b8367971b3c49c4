package one.softcode.smsgateway

import com.journeyapps.barcodescanner.CaptureActivity

/** Skener barkodova zasnovan na CaptureActivity. */
class ScanActivity : CaptureActivity()

/*
 * Finds, connects to and talks to small BLE button devices ("sticks") for the app, with
 * M5ViewModel holding all state the UI sees. A scan with no filter feeds onScanResult, which
 * either fills vm.discoveredSticks in pairing mode or queues addresses in pendingConnect for a
 * discovery window. When that window ends, finishDiscovery stops the scan and connects to the
 * queued addresses one by one. GATT callbacks then enable notifications, save the write
 * characteristic and push team colour, team name and ping text. Incoming notifications go through
 * a 2-second warmup filter before they reach the view model. All maps are keyed by device MAC
 * address.
 */
package com.dalvilia.n5goal

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.UUID

/**
 * One instance is tied to one view model. GATT callbacks post their work to mainHandler, so maps
 * and vm fields are changed on the main looper.
 */
class BleManager(private val vm: M5ViewModel) {
    /**
     * The application context is used for system services, the receiver and connectGatt, so no
     * Activity is held.
     */
    private val appContext = vm.getApplication<Application>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This is the standard Client Characteristic Configuration Descriptor UUID; writing it turns
     * on notifications in enableNotifications.
     */
    private val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * This guards startScanInternal against a second startScan. It is reset by stopScanInternal
     * and by the Bluetooth-off broadcast.
     */
    private var isScanning = false
    /**
     * An entry is added as soon as connectGatt returns, before the link is up. containsKey
     * therefore means "connecting or connected", and that check stops duplicate connects. The
     * entry is removed on STATE_DISCONNECTED or in closeAllGatts.
     */
    private val connectedGatts = mutableMapOf<String, BluetoothGatt>()

    // Характеристика для записи в каждый подключённый стик
    private val totalChars = mutableMapOf<String, BluetoothGattCharacteristic>()
    /**
     * This holds the time each link reached STATE_CONNECTED; handleNotify drops that device's
     * notifications for the next 2 s.
     */
    private val peripheralConnectedAt = mutableMapOf<String, Long>()

    // Кэш имён устройств — чтобы отличать Chain от Stick
    private val deviceNames = mutableMapOf<String, String>()

    // Устройства, обнаруженные в окне сканирования и ожидающие подключения.
    private val pendingConnect = mutableSetOf<String>()
    /**
     * It is kept as one instance so removeCallbacks can cancel the delayed post when the window is
     * closed early or the scan stops.
     */
    private val finishDiscoveryRunnable = Runnable { finishDiscovery() }

    // Окно сканирования перед массовым подключением. В режиме pairing окно
    // не ограничено.
    private val DISCOVERY_WINDOW_MS = 2500L

    // Время последнего входа в foreground. Используется как warmup-фильтр:
    // первые 2 секунды после него уведомления стиков игнорируются.
    private var lastForegroundedAt: Long? = null

    // Цвета команд по полному имени. Лукап по имени команды приходит из
    // vm.team1Name / vm.team2Name.
    private val stickTeamHexColors: Map<String, String> = mapOf(
        // NHL
        "ANA Ducks" to "#F47A38",
        "Boston Bruins" to "#FFB81C",
        "BUF Sabres" to "#002654",
        "CGY Flames" to "#C8102E",
        "CAR Hurricanes" to "#CE1126",
        "CHI Blackhawks" to "#CF0A2C",
        "COL Avalanche" to "#6F263D",
        "CBJ Blue Jackets" to "#002654",
        "DAL Stars" to "#006847",
        "DET Red Wings" to "#CE1126",
        "EDM Oilers" to "#FF4C00",
        "FLA Panthers" to "#C8102E",
        "LA Kings" to "#A2AAAD",
        "MIN Wild" to "#154734",
        "MTL Canadiens" to "#AF1E2D",
        "NSH Predators" to "#FFB81C",
        "NJ Devils" to "#CE1126",
        "NYI Islanders" to "#00539B",
        "NYR Rangers" to "#0038A8",
        "OTT Senators" to "#C52032",
        "PHI Flyers" to "#F74902",
        "PIT Penguins" to "#FCB514",
        "SJ Sharks" to "#006D75",
        "SEA Kraken" to "#99D9D9",
        "STL Blues" to "#002F87",
        "TB Lightning" to "#002868",
        "TOR Maple Leafs" to "#00205B",
        "UTA Hockey Club" to "#6CACE4",
        "VAN Canucks" to "#00205B",
        "VGK Golden Knights" to "#B4975A",
        "WSH Capitals" to "#C8102E",
        "WPG Jets" to "#041E42",
        // EPL
        "Arsenal" to "#EF0107",
        "Aston Villa" to "#95BFE5",
        "Bournemouth" to "#DA291C",
        "Brentford" to "#E30613",
        "Brighton & Hove Albion" to "#0057B8",
        "Burnley" to "#6C1D45",
        "Chelsea" to "#034694",
        "Crystal Palace" to "#1B458F",
        "Everton" to "#003399",
        "Fulham" to "#000000",
        "Ipswich Town" to "#005CAB",
        "Leicester City" to "#003090",
        "Liverpool" to "#C8102E",
        "Manchester City" to "#6CABDD",
        "Manchester United" to "#DA291C",
        "Newcastle United" to "#241F20",
        "Nottingham Forest" to "#DD0000",
        "Tottenham Hotspur" to "#132257",
        "West Ham United" to "#7A263A",
        "Wolverhampton Wanderers" to "#FDB913",
        // MLS
        "Atlanta United FC" to "#80000A",
        "Austin FC" to "#00B140",
        "CF Montréal" to "#0033A0",
        "Charlotte FC" to "#0085CA",
        "Chicago Fire FC" to "#FF0000",
        "Colorado Rapids" to "#862633",
        "Columbus Crew" to "#FFF200",
        "D.C. United" to "#000000",
        "FC Cincinnati" to "#F26522",
        "FC Dallas" to "#E81F3E",
        "Houston Dynamo FC" to "#FF6B00",
        "Inter Miami CF" to "#F7B5CD",
        "LA Galaxy" to "#00245D",
        "Los Angeles FC" to "#000000",
        "Minnesota United FC" to "#8CD2F4",
        "Nashville SC" to "#ECE83A",
        "New England Revolution" to "#0A2240",
        "New York City FC" to "#6CACE4",
        "New York Red Bulls" to "#ED1E36",
        "Orlando City SC" to "#612B9B",
        "Philadelphia Union" to "#071B2C",
        "Portland Timbers" to "#00482B",
        "Real Salt Lake" to "#B30838",
        "San Diego FC" to "#002244",
        "San Jose Earthquakes" to "#0051BA",
        "Seattle Sounders FC" to "#5D9732",
        "Sporting Kansas City" to "#002F65",
        "St. Louis City SC" to "#E31837",
        "Toronto FC" to "#B81137",
        "Vancouver Whitecaps FC" to "#00245E",
        // MLB
        "ARI Diamondbacks" to "#A71930",
        "ATL Braves" to "#CE1141",
        "BAL Orioles" to "#DF4601",
        "BOS Red Sox" to "#BD3039",
        "CHC Cubs" to "#0E3386",
        "CWS White Sox" to "#27251F",
        "CIN Reds" to "#C6011F",
        "CLE Guardians" to "#00385D",
        "COL Rockies" to "#333366",
        "DET Tigers" to "#0C2340",
        "HOU Astros" to "#EB6E1F",
        "KC Royals" to "#004687",
        "LAA Angels" to "#BA0021",
        "LAD Dodgers" to "#005A9C",
        "MIA Marlins" to "#00A3E0",
        "MIL Brewers" to "#FFC52F",
        "MIN Twins" to "#002B5C",
        "NYM Mets" to "#002D72",
        "NYY Yankees" to "#003087",
        "OAK Athletics" to "#003831",
        "PHI Phillies" to "#E81828",
        "PIT Pirates" to "#FDB827",
        "SD Padres" to "#2F241D",
        "SF Giants" to "#FD5A1E",
        "SEA Mariners" to "#0C2C56",
        "STL Cardinals" to "#C41E3A",
        "TB Rays" to "#092C5C",
        "TEX Rangers" to "#003278",
        "TOR Blue Jays" to "#134A8E",
        "WSH Nationals" to "#AB0003",
    )

    // Алиасы для сокращённых имён команд.
    private val teamColorAliases: Map<String, String> = mapOf(
        "Anaheim" to "#F47A38",
        "Boston" to "#FFB81C",
        "Buffalo" to "#002654",
        "Calgary" to "#C8102E",
        "Carolina" to "#CE1126",
        "Chicago" to "#CF0A2C",
        "Colorado" to "#6F263D",
        "Columbus" to "#002654",
        "Dallas" to "#006847",
        "Detroit" to "#CE1126",
        "Edmonton" to "#FF4C00",
        "Florida" to "#C8102E",
        "Los Angeles" to "#A2AAAD",
        "Minnesota" to "#154734",
        "Montreal" to "#AF1E2D",
        "Nashville" to "#FFB81C",
        "New Jersey" to "#CE1126",
        "NY Islanders" to "#00539B",
        "NY Rangers" to "#0038A8",
        "Ottawa" to "#C52032",
        "Philadelphia" to "#F74902",
        "Pittsburgh" to "#FCB514",
        "San Jose" to "#006D75",
        "Seattle" to "#99D9D9",
        "St. Louis" to "#002F87",
        "Tampa Bay" to "#002868",
        "Toronto" to "#00205B",
        "Utah" to "#6CACE4",
        "Vancouver" to "#00205B",
        "Vegas" to "#B4975A",
        "Washington" to "#C8102E",
        "Winnipeg" to "#041E42",
        "Arizona" to "#A71930",
        "Atlanta" to "#CE1141",
        "Baltimore" to "#DF4601",
        "Cincinnati" to "#C6011F",
        "Cleveland" to "#00385D",
        "Houston" to "#EB6E1F",
        "Kansas City" to "#004687",
        "LA Angels" to "#BA0021",
        "LA Dodgers" to "#005A9C",
        "Miami" to "#00A3E0",
        "Milwaukee" to "#FFC52F",
        "NY Mets" to "#002D72",
        "NY Yankees" to "#003087",
        "Oakland" to "#003831",
        "San Diego" to "#2F241D",
        "San Francisco" to "#FD5A1E",
        "Texas" to "#003278",
        // EPL
        "Arsenal" to "#EF0107",
        "Aston Villa" to "#95BFE5",
        "Bournemouth" to "#DA291C",
        "Brentford" to "#E30613",
        "Brighton" to "#0057B8",
        "Burnley" to "#6C1D45",
        "Chelsea" to "#034694",
        "Crystal Palace" to "#1B458F",
        "Everton" to "#003399",
        "Fulham" to "#000000",
        "Ipswich" to "#005CAB",
        "Leicester" to "#003090",
        "Liverpool" to "#C8102E",
        "Man City" to "#6CABDD",
        "Man United" to "#DA291C",
        "Newcastle" to "#241F20",
        "Nottingham" to "#DD0000",
        "Tottenham" to "#132257",
        "West Ham" to "#7A263A",
        "Wolves" to "#FDB913",
        // MLS
        "Atlanta United" to "#80000A",
        "Austin" to "#00B140",
        "Charlotte" to "#0085CA",
        "Chicago Fire" to "#FF0000",
        "FC Cincinnati" to "#F26522",
        "Columbus Crew" to "#FFF200",
        "DC United" to "#000000",
        "Inter Miami" to "#F7B5CD",
        "LA Galaxy" to "#00245D",
        "LAFC" to "#000000",
        "Nashville SC" to "#ECE83A",
        "New England" to "#0A2240",
        "NYCFC" to "#6CACE4",
        "NY Red Bulls" to "#ED1E36",
        "Orlando" to "#612B9B",
        "Portland" to "#00482B",
        "Salt Lake" to "#B30838",
        "San Diego FC" to "#002244",
        "Seattle Sounders" to "#5D9732",
        "Sporting KC" to "#002F65",
        "St. Louis SC" to "#E31837",
    )

    /**
     * Runs for every advertisement seen while scanning, because no ScanFilter is set. It first
     * filters out non-sticks, then branches on vm.isPairingMode.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Results with no address are skipped, since every map here is keyed by address.
            val addr = device.address ?: return
            // Отсеиваем всё, что не похоже на стик (service UUID или имя).
            if (!isM5Stick(result)) return

            // name нужен сразу (нужен для обоих стейтов ниже)
            val advName = result.scanRecord?.deviceName
            // The advertised name is preferred. device.name can throw SecurityException when
            // permission is missing, and that is turned into null. Only a non-null name overwrites
            // the cache, so a later nameless advert keeps the old name.
            val name = advName ?: try { device.name } catch (_: SecurityException) { null }
            if (name != null) {
                deviceNames[addr] = name
            }

            Log.d("N5Goal", "BLE найден стик: name=${name ?: "?"} addr=$addr rssi=${result.rssi} pairing=${vm.isPairingMode}")

            // In pairing mode nothing is connected. Each stick is listed or updated in
            // vm.discoveredSticks for the user to pick.
            if (vm.isPairingMode) {
                // Sticks that are already bound stay out of the pick list.
                if (addr == vm.pairedT1 || addr == vm.pairedT2) return
                // The T1/T2 role is guessed from the name only. A missing name gives T1.
                val isT2 = isT2StickName(name)
                val existing = vm.discoveredSticks.indexOfFirst { it.id == addr }
                val nextList: List<DiscoveredStick> = if (existing >= 0) {
                    val cur = vm.discoveredSticks.toMutableList()
                    val c = cur[existing]
                    // RSSI is smoothed as a 3:1 moving average. For example, stored -80 and new
                    // -60 give (-240 + -60) / 4 = -75. A stored 0, as set for sticks seeded in
                    // startStickPairing, means no reading yet, so the new value is taken as is.
                    val smoothed = if (c.rssi == 0) result.rssi else (c.rssi * 3 + result.rssi) / 4
                    // Only rssi changes on a repeat sighting; name and isT2 stay as first
                    // recorded.
                    cur[existing] = DiscoveredStick(id = c.id, name = c.name, isT2 = c.isT2, rssi = smoothed)
                    cur
                } else {
                    // displayNameFor reads the deviceNames entry cached just above for this
                    // address.
                    val n = DiscoveredStick(id = addr, name = displayNameFor(addr), isT2 = isT2, rssi = result.rssi)
                    vm.discoveredSticks + n
                }
                // Сначала T1, затем T2; внутри — по адресу.
                vm.discoveredSticks = nextList.sortedWith(compareBy({ it.isT2 }, { it.id }))
            } else {
                // The stick input is turned off, so the advert is ignored even though the scan may
                // still be running.
                if (!vm.useStickInput) return
                // При включённой привязке принимаем только привязанные адреса.
                if (vm.pairingEnabled && addr != vm.pairedT1 && addr != vm.pairedT2) {
                    // Тихо игнорим, не поднимаем в списке обнаруженных.
                    return
                }
                // Если уже подключены к этому адресу — просто пропускаем
                // колбек. Дедупы не заводим — при disconnect connectedGatts.remove
                // чистит slot, и адрес можно переподключить.
                if (connectedGatts.containsKey(addr)) return
                // Накапливаем адрес в очереди на подключение. Само connectGatt
                // вызываем из finishDiscovery().
                pendingConnect.add(addr)

                // При включённой привязке: если все привязанные адреса уже
                // найдены или подключены, закрываем окно обнаружения досрочно.
                if (vm.pairingEnabled) {
                    // Only the bound slots that are set count. If neither is bound, the window
                    // always runs its full length.
                    val requiredAddrs = listOfNotNull(vm.pairedT1, vm.pairedT2).toSet()
                    if (requiredAddrs.isNotEmpty()) {
                        val missing = requiredAddrs.filter { required ->
                            !pendingConnect.contains(required) && !connectedGatts.containsKey(required)
                        }
                        // Every bound stick is now queued or already linked, so waiting longer
                        // gains nothing.
                        if (missing.isEmpty()) {
                            // The pending timed call is removed first so finishDiscovery does not
                            // run a second time when the window ends.
                            mainHandler.removeCallbacks(finishDiscoveryRunnable)
                            finishDiscovery()
                        }
                    }
                }
            }
        }
        // A failed scan is only logged. isScanning stays as startScanInternal set it, so later
        // calls to startScanInternal return early until stopScanInternal or the off broadcast
        // resets it.
        override fun onScanFailed(errorCode: Int) {
            Log.d("N5Goal", "BLE scan failed: code=$errorCode")
        }
    }

    /**
     * Tracks adapter on/off changes for the whole app lifetime, so links and scan state follow the
     * radio.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // ERROR is the default when the extra is missing, and it matches no branch, so the
            // broadcast is ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                // Both the turning-off and off states drop every link at once. The scanner stops
                // on its own with the radio, so only the flag is reset.
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                    isScanning = false
                    closeAllGatts()
                    vm.isConnected = false
                    vm.connectedM5Devices = emptyList()
                }
                // Turning the radio on counts as a fresh foreground, so the 2 s warmup also covers
                // notifications right after reconnect.
                BluetoothAdapter.STATE_ON -> {
                    // При включении Bluetooth запускаем скан заново
                    lastForegroundedAt = System.currentTimeMillis()
                    applyStickScanningState()
                }
            }
        }
    }

    /**
     * Binder-thread callbacks from the stack. Each one hands its work to mainHandler before
     * touching maps or the view model.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val addr = gatt.device.address ?: return
            Log.d("N5Goal", "BLE conn state: addr=$addr status=$status newState=$newState")
            // newState is read inside the posted block. Any state other than connected or
            // disconnected, such as connecting, is ignored.
            mainHandler.post {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // This starts the per-device warmup that handleNotify checks.
                        peripheralConnectedAt[addr] = System.currentTimeMillis()
                        // The device is added only if it is not listed, since a reconnect can
                        // report connected for an address already shown. Battery starts unknown
                        // (null) until a notification arrives.
                        if (vm.connectedM5Devices.none { it.id == addr }) {
                            vm.connectedM5Devices += M5Device(addr, displayNameFor(addr), null)
                        }
                        vm.isConnected = true
                        // The count comes from connectedGatts, which also holds links still
                        // connecting.
                        vm.statusMessage = "Connected: ${connectedGatts.size}"
                        try {
                            // Service discovery leads to onServicesDiscovered, which sets up
                            // notifications and writes.
                            gatt.discoverServices()
                        } catch (e: SecurityException) {
                            Log.d("N5Goal", "BLE discoverServices без разрешения: ${e.message}")
                        }
                    }
                    // Reached after cancelConnection, a remote drop or a failed connect. This is
                    // the only place a single link's GATT is closed and its entries removed.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        try {
                            gatt.close()
                        } catch (e: SecurityException) {
                            Log.d("N5Goal", "BLE close без разрешения: ${e.message}")
                        }
                        // Clearing the slot lets a later scan queue and reconnect this address.
                        connectedGatts.remove(addr)
                        totalChars.remove(addr)
                        peripheralConnectedAt.remove(addr)
                        vm.connectedM5Devices = vm.connectedM5Devices.filter { it.id != addr }
                        // Stick-режим выключен — остаёмся офлайн, скан не перезапускаем.
                        if (!vm.useStickInput) {
                            vm.isConnected = false
                            vm.statusMessage = "Sticks off"
                        } else {
                            vm.isConnected = connectedGatts.isNotEmpty()
                            vm.statusMessage = if (vm.isConnected) "Connected: ${connectedGatts.size}" else "Scanning..."
                            // When stick input is on, any disconnect restarts discovery, so a
                            // dropped stick is found again after the next window.
                            startScanInternal()
                        }
                    }
                }
            }
        }

        // Discovery failures are ignored, so a stick whose discovery fails stays linked but has no
        // notifications and no write characteristic.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            val addr = gatt.device.address ?: return
            mainHandler.post {
                for (svc in gatt.services) {
                    for (char in svc.characteristics) {
                        val uuidStr = char.uuid.toString().lowercase(Locale.ROOT)
                        // The UUID is lower-cased before matching, because the match is on exact
                        // string values.
                        when (uuidStr) {
                            M5UUIDs.charNotify -> enableNotifications(gatt, char)
                            M5UUIDs.charTotal -> {
                                // This is stored per address; every send helper returns early
                                // until it exists.
                                totalChars[addr] = char
                                // Отправляем текущие данные после подключения
                                mainHandler.postDelayed({ sendColorToM5(addr) }, 500)
                                mainHandler.postDelayed({ sendTeamNameToM5(addr) }, 800)
                                mainHandler.postDelayed({ sendPingValueToM5(addr) }, 1100)
                            }
                        }
                    }
                }
            }
        }

        // Successful writes are silent. Failures are logged through the view model with the cached
        // device name.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                val addr = gatt.device.address ?: return
                val uuid = characteristic.uuid.toString()
                mainHandler.post {
                    vm.writeLocalLog("WRITE-FAIL [${deviceNames[addr] ?: "?"}] char=$uuid status=$status")
                }
            }
        }

        // This is the older two-argument overload, which reads characteristic.value. Only the
        // notify characteristic is handled.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val uuidStr = characteristic.uuid.toString().lowercase(Locale.ROOT)
            if (uuidStr != M5UUIDs.charNotify) return
            val bytes = characteristic.value ?: return
            // The bytes are copied before posting, because the characteristic's value buffer can
            // be replaced by a later notification before the main thread runs.
            val safe = bytes.copyOf()
            val addr = gatt.device.address ?: return
            mainHandler.post { handleNotify(addr, safe) }
        }
    }

    /**
     * Runs once when the manager is built. The receiver is registered on the application context.
     */
    init {
        appContext.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Старт считаем входом в foreground для warmup-фильтра.
        lastForegroundedAt = System.currentTimeMillis()
        // The first scan is posted, not run inline, so it runs after construction finishes. It is
        // skipped while the adapter is off, and the STATE_ON broadcast starts it later.
        mainHandler.post {
            val adapter = getAdapter() ?: return@post
            if (adapter.isEnabled) {
                applyStickScanningState()
            }
        }
    }

    /**
     * Called when the view model is cleared: the receiver, the scan, pending posts and every link
     * go with this manager.
     */
    fun release() {
        appContext.unregisterReceiver(stateReceiver)
        stopScanInternal()
        closeAllGatts()
        // Posts are dropped last, so a disconnect callback posted while closing cannot restart the
        // scan.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns null on devices without a Bluetooth manager or adapter, and every caller stops
     * quietly in that case.
     */
    private fun getAdapter(): BluetoothAdapter? {
        val mgr = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    /**
     * From Android 12 (S) scanning needs BLUETOOTH_SCAN; before that, a BLE scan needs fine
     * location.
     */
    private fun hasScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Below Android 12 there is no connect runtime permission, so this is always true there.
     */
    private fun hasConnectPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Отметка входа в foreground: следующие 2 секунды уведомления стиков
     * игнорируются.
     */
    fun performForegroundWarmupBle() {
        // Only the timestamp is reset; handleNotify compares against it.
        lastForegroundedAt = System.currentTimeMillis()
    }

    /**
     * Включает или выключает стики в зависимости от useStickInput. При
     * включении запускает скан, при выключении останавливает скан и
     * закрывает все GATT-подключения.
     */
    fun applyStickScanningState() {
        // With no adapter or the radio off it does nothing; the STATE_ON broadcast calls it again
        // later.
        val adapter = getAdapter() ?: return
        if (!adapter.isEnabled) return
        if (vm.useStickInput) {
            // Без разрешений только сообщаем статус.
            if (!hasScanPermission() || !hasConnectPermission()) {
                vm.statusMessage = "Bluetooth permission needed"
                return
            }
            vm.statusMessage = "Scanning..."
            startScanInternal()
        } else {
            // The timed window is cancelled inside stopScanInternal, so queued addresses are not
            // connected after stick input is turned off.
            stopScanInternal()
            closeAllGatts()
            vm.connectedM5Devices = emptyList()
            vm.isConnected = false
            vm.statusMessage = "Sticks off"
        }
    }

    /**
     * Returns without effect if a scan is already running, so the window timer is not restarted by
     * repeated calls.
     */
    private fun startScanInternal() {
        val adapter = getAdapter() ?: return
        val scanner = adapter.bluetoothLeScanner ?: return
        if (!hasScanPermission()) return // Если нет прав - выходим тихо
        if (isScanning) return
        // Сканируем без ScanFilter; стики отбираются в isM5Stick().
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            // null filters mean every advertisement arrives at onScanResult, and isM5Stick does
            // the filtering.
            scanner.startScan(null, settings, scanCallback)
            // The flag is set only if startScan did not throw.
            isScanning = true
            // Очищаем накопитель перед стартом, чтобы устаревшие адреса
            // не попали в очередь подключения.
            pendingConnect.clear()

            // Вне pairing-режима окно обнаружения ограничено DISCOVERY_WINDOW_MS;
            // в pairing-режиме скан идёт до stopStickPairing().
            if (!vm.isPairingMode) {
                // The old timer is removed first, so a restart gives a full 2500 ms window instead
                // of firing early.
                mainHandler.removeCallbacks(finishDiscoveryRunnable)
                mainHandler.postDelayed(finishDiscoveryRunnable, DISCOVERY_WINDOW_MS)
            }
            Log.d("N5Goal", "BLE scan запущен (окно обнаружения ${if (vm.isPairingMode) "∞ (pairing)" else "${DISCOVERY_WINDOW_MS}мс"})")
        } catch (e: SecurityException) {
            Log.d("N5Goal", "BLE scan без разрешения: ${e.message}")
        }
    }

    /**
     * Запускается по окончании окна сканирования: останавливаем скан и по
     * очереди подключаемся к накопленным в pendingConnect адресам.
     */
    private fun finishDiscovery() {
        // В pairing-режиме не подключаемся.
        if (vm.isPairingMode) {
            // Pairing scans have no window, so this only matters if a timer fires after pairing
            // started; the scan keeps running.
            return
        }
        // With nothing found and no stick linked, the scan runs on in a new window, so sticks
        // switched on later are still found.
        if (pendingConnect.isEmpty() && connectedGatts.isEmpty()) {
            mainHandler.postDelayed(finishDiscoveryRunnable, DISCOVERY_WINDOW_MS)
            return
        }
        stopScanInternal()
        // The queue is copied and cleared before the connects are posted, so addresses seen later
        // go into a new window.
        val toConnect = pendingConnect.toList()
        pendingConnect.clear()
        // Connects are started in a staggered way. For example, three new addresses are posted at
        // 0, 300 and 600 ms. Addresses already in connectedGatts are skipped and take no slot.
        var delay = 0L
        for (addr in toConnect) {
            if (!connectedGatts.containsKey(addr)) {
                // Подключения разносим на 300мс.
                mainHandler.postDelayed({ connectTo(addr) }, delay)
                delay += 300
            }
        }
    }

    /**
     * Checked again at run time, because a delayed post may land after another path has already
     * connected.
     */
    private fun connectTo(addr: String) {
        if (connectedGatts.containsKey(addr)) return // уже подключены
        // getRemoteDevice throws IllegalArgumentException on a malformed address; that case and a
        // null adapter both return.
        val device = try { getAdapter()?.getRemoteDevice(addr) } catch (_: IllegalArgumentException) { null } ?: return
        try {
            // autoConnect=false makes a direct connect attempt. The LE transport is requested
            // explicitly.
            val gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            if (gatt != null) {
                // The map entry is made right away, so containsKey blocks duplicate connects while
                // the link is still coming up.
                connectedGatts[addr] = gatt
                Log.d("N5Goal", "BLE connectGatt → $addr")
            }
        } catch (e: SecurityException) {
            Log.d("N5Goal", "BLE connect без разрешения: ${e.message}")
        }
    }

    /**
     * Стик определяется по service UUID в advert или, если его нет, по
     * имени устройства.
     */
    private fun isM5Stick(result: ScanResult): Boolean {
        // An advertised service UUID match is enough, and the name is then not checked.
        val expectedServiceUuid = UUID.fromString(M5UUIDs.service)
        // The return inside forEach returns from isM5Stick itself, because forEach is inline.
        result.scanRecord?.serviceUuids?.forEach { pu ->
            if (pu.uuid == expectedServiceUuid) return true
        }
        // The name fallback uses only the advertised name, not the cached device.name.
        val n = result.scanRecord?.deviceName?.lowercase(Locale.ROOT) ?: return false
        // The match is a case-insensitive prefix "m5", or anywhere "stick" or "chain".
        return n.startsWith("m5") || n.contains("stick") || n.contains("chain")
    }

    private fun stopScanInternal() {
        // The window timer is always cancelled, even if the scanner is missing and the method
        // returns early.
        mainHandler.removeCallbacks(finishDiscoveryRunnable)
        val adapter = getAdapter() ?: return
        val scanner = adapter.bluetoothLeScanner ?: return
        try { scanner.stopScan(scanCallback) } catch (e: SecurityException) { Log.d("N5Goal", "BLE stopScan без разрешения: ${e.message}") }
        // The flag is cleared even when stopScan throws SecurityException.
        isScanning = false
    }

    /**
     * Maps the cached name to one of three labels. An unknown or missing name falls to "Stick T1".
     */
    private fun displayNameFor(addr: String): String {
        val nm = (deviceNames[addr] ?: "Unknown").lowercase(Locale.ROOT)
        return when {
            // Chain is checked before T2, so a name with both "chain" and "t2" is labelled Chain
            // DualKey.
            nm.contains("chain") || nm.contains("dualkey") -> "Chain DualKey"
            isT2StickName(nm) -> "Stick T2"
            else -> "Stick T1"
        }
    }

    /**
     * Старт pairing-сессии. Непривязанные уже подключённые стики заносятся
     * в список обнаруженных, затем все GATT-подключения закрываются и
     * запускается скан; найденные стики попадают в discoveredSticks.
     */
    fun startStickPairing() {
        // Unlike applyStickScanningState, only scan permission is checked here.
        val adapter = getAdapter() ?: return
        if (!adapter.isEnabled) return
        if (!hasScanPermission()) {
            vm.statusMessage = "Bluetooth permission needed"
            return
        }
        // Ставим флаг pairing, чтобы onScanResult наполнял список
        // обнаруженных вместо авто-подключения. После stopStickPairing()
        // applyStickScanningState() вернёт штатное состояние.
        vm.isPairingMode = true
        // The normal scan and its window timer are stopped before pairing mode re-arms the scan
        // with no window.
        stopScanInternal()
        // Linked sticks that are not bound would vanish from view when their links close, so they
        // are carried into the pick list.
        val alreadyConnected = connectedGatts.keys.filter { it != vm.pairedT1 && it != vm.pairedT2 }
        // Seeds use rssi 0, which onScanResult treats as "no reading" on the first real sighting.
        val seedDiscoveredSticks = alreadyConnected.map { addr ->
            val nm = (deviceNames[addr] ?: "").lowercase(Locale.ROOT)
            val isT2 = isT2StickName(nm)
            DiscoveredStick(id = addr, name = displayNameFor(addr), isT2 = isT2, rssi = 0)
        }
        // The seeds are computed before this call, because closeAllGatts empties connectedGatts.
        closeAllGatts()
        vm.connectedM5Devices = emptyList()
        vm.isConnected = false
        vm.discoveredSticks = seedDiscoveredSticks
        // isPairingMode is already true here, so startScanInternal posts no discovery timer and
        // the scan runs until stopStickPairing.
        startScanInternal()
    }

    fun stopStickPairing() {
        // The flag is cleared before stopping, so later scan results take the normal branch.
        vm.isPairingMode = false
        vm.discoveredSticks = emptyList()
        // Stopping first resets isScanning, so the call below can start a fresh scan with a full
        // window.
        stopScanInternal()
        // Возвращаемся в штатное состояние по useStickInput.
        applyStickScanningState()
    }

    /**
     * Привязывает выбранный стик: сохраняет адрес, включает pairingEnabled
     * (гейт по адресу в onScanResult), убирает стик из discoveredSticks и
     * отключает непривязанные GATT-подключения.
     */
    fun bindStick(stick: DiscoveredStick) {
        // A stick marked T2 replaces the T2 slot, otherwise the T1 slot, and any earlier address
        // in that slot is dropped.
        if (stick.isT2) vm.pairedT2 = stick.id else vm.pairedT1 = stick.id
        // From now on onScanResult only queues bound addresses.
        vm.pairingEnabled = true
        vm.discoveredSticks = vm.discoveredSticks.filter { it.id != stick.id }
        // Pairing closed every link when it started, so this mostly matters for links opened after
        // that.
        disconnectUnpaired()
    }

    fun unbindStick(isT2: Boolean) {
        // The address is read before the slot is cleared, so the right link can be cut.
        val targetAddr = if (isT2) vm.pairedT2 else vm.pairedT1
        if (isT2) vm.pairedT2 = null else vm.pairedT1 = null
        // pairingEnabled stays set. If both slots are now empty, onScanResult rejects every
        // address until a stick is bound again.
        if (targetAddr != null) {
            // Разрываем подключение отвязанного стика.
            cancelConnection(targetAddr)
        }
    }

    /**
     * При включённой привязке отключает все GATT-подключения, чей адрес не
     * pairedT1/pairedT2.
     */
    fun disconnectUnpaired() {
        if (!vm.pairingEnabled) return
        // It works on a snapshot of the keys. The map itself only shrinks later, in
        // onConnectionStateChange.
        for (addr in connectedGatts.keys.toList()) {
            if (addr != vm.pairedT1 && addr != vm.pairedT2) {
                cancelConnection(addr)
            }
        }
    }

    /**
     * Просит стек разорвать подключение; GATT закрывается и удаляется в
     * onConnectionStateChange.
     */
    private fun cancelConnection(addr: String) {
        // Addresses with no GATT entry are ignored.
        val g = connectedGatts[addr] ?: return
        // disconnect only asks for the link to drop. The STATE_DISCONNECTED callback then closes
        // the GATT and may restart the scan.
        try { g.disconnect() } catch (e: SecurityException) { Log.d("N5Goal", "BLE disconnect без разрешения: ${e.message}") }
    }

    private fun closeAllGatts() {
        // Each GATT is disconnected and closed right away, so the maps are cleared here rather
        // than waiting for onConnectionStateChange.
        connectedGatts.values.forEach {
            try { it.disconnect(); it.close() } catch (e: SecurityException) { Log.d("N5Goal", "BLE close без разрешения: ${e.message}") }
        }
        connectedGatts.clear()
        totalChars.clear()
        peripheralConnectedAt.clear()
    }

    private fun enableNotifications(gatt: BluetoothGatt, char: BluetoothGattCharacteristic) {
        try {
            // This turns on local delivery of notifications; the descriptor write below tells the
            // stick to send them.
            gatt.setCharacteristicNotification(char, true)
            // Without the CCCD descriptor, only the local flag is set.
            val desc = char.getDescriptor(cccdUuid) ?: return
            desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Descriptor writes share the GATT queue with the colour, name and ping writes that
            // onServicesDiscovered posts 500 ms or more later.
            gatt.writeDescriptor(desc)
        } catch (e: SecurityException) { Log.d("N5Goal", "BLE notify без разрешения: ${e.message}") }
    }

    /**
     * Runs on the main thread with a copied payload. Payloads shorter than 2 bytes are dropped
     * before anything else.
     */
    private fun handleNotify(addr: String, bytes: ByteArray) {
        if (bytes.size < 2) return
        // The hex opcode is only for the log line.
        val opcodeHex = (bytes[0].toInt() and 0xFF).toString(16)
        Log.d("N5Goal", "BLE notify: addr=$addr opcode=0x$opcodeHex len=${bytes.size}")
        // Notifications are dropped for 2 s after this device connected. For example, one arriving
        // 1500 ms after connect is dropped, and one at 2100 ms passes.
        peripheralConnectedAt[addr]?.let { if (System.currentTimeMillis() - it < 2_000) { Log.d("N5Goal", "BLE notify отброшен (warmup connect)"); return } }
        // The app-wide foreground or radio-on time is checked the same way, so a notification must
        // clear both windows.
        lastForegroundedAt?.let { if (System.currentTimeMillis() - it < 2_000) { Log.d("N5Goal", "BLE notify отброшен (warmup foreground)"); return } }
        // The first byte selects the action. Unknown values fall through with no effect.
        when (bytes[0].toInt() and 0xFF) {
            0x01 -> {
                if (!vm.useStickInput) return
                // The cached name is passed on, or "Unknown" when no name was seen.
                vm.handleM5ButtonPress(deviceNames[addr] ?: "Unknown")
            }
            0x02 -> {
                // This opcode needs a third byte; the value is read from index 2, not index 1.
                if (bytes.size < 3) return
                // The value is clamped, so a byte of 200 is reported as 100.
                val battery = (bytes[2].toInt() and 0xFF).coerceIn(0, 100)
                val idx = vm.connectedM5Devices.indexOfFirst { it.id == addr }
                // A new list is assigned only when the stored battery differs, so repeats do not
                // replace vm.connectedM5Devices.
                if (idx >= 0 && vm.connectedM5Devices[idx].battery != battery) {
                    val next = vm.connectedM5Devices.toMutableList()
                    next[idx] = M5Device(next[idx].id, next[idx].name, battery)
                    vm.connectedM5Devices = next
                }
            }
            0x03 -> {
                if (!vm.useStickInput) return
                // This always sends for the team 2 side, whichever stick sent it, and it is gated
                // only by useStickInput.
                vm.sendExecuteRequest(false, "ChainKey T2 (${vm.team2Name})", force = true)
            }
        }
    }

    /**
     * Resends all settings to every known address with 200 ms gaps per device. Addresses without a
     * write characteristic are skipped inside each sender.
     */
    fun updateAllDeviceSettings() {
        for (addr in connectedGatts.keys.toList()) {
            sendColorToM5(addr)
            mainHandler.postDelayed({ sendTeamNameToM5(addr) }, 200)
            mainHandler.postDelayed({ sendPingValueToM5(addr) }, 400)
        }
    }

    /**
     * Picks the team from the cached name. A name containing "t2" or "stick2" uses team 2; any
     * other name, or no name, uses team 1.
     */
    private fun sendColorToM5(addr: String) {
        if (totalChars[addr] == null) return

        val devName = deviceNames[addr] ?: ""
        val isT2 = isT2StickName(devName)
        val teamName = if (isT2) vm.team2Name else vm.team1Name

        // Ищем цвет в ОБОИХ маппингах
        val hex = stickTeamHexColors[teamName]
            ?: teamColorAliases[teamName]
            ?: teamColorAliases.entries.firstOrNull { (key, _) ->
                teamName.lowercase(Locale.ROOT).contains(key.lowercase(Locale.ROOT)) ||
                key.lowercase(Locale.ROOT).contains(teamName.lowercase(Locale.ROOT))
            }?.value
            ?: "#808080"

        // The hex comes from the exact full-name map, then the exact alias map, then the first
        // alias where either lower-cased string contains the other, and finally grey #808080.
        val (r, g, b) = hexToRGB(hex)

        // Порядок байтов: [0xCC, R, B, G]
        writeToStick(addr, byteArrayOf(0xCC.toByte(), r.toByte(), b.toByte(), g.toByte()))
    }

    private fun sendTeamNameToM5(addr: String) {
        if (totalChars[addr] == null) return
        val isT2 = isT2StickName(deviceNames[addr])
        val teamName = if (isT2) vm.team2Name else vm.team1Name
        // The team name is sent whole as UTF-8 after the marker byte, with no length limit.
        val bytes = teamName.toByteArray(Charsets.UTF_8)
        writeToStick(addr, byteArrayOf(0xDD.toByte()) + bytes)
    }

    private fun sendPingValueToM5(addr: String) {
        if (totalChars[addr] == null) return
        val pingRaw = vm.lastPingLatency
        // An empty latency string sends nothing, so the stick keeps whatever it showed before.
        if (pingRaw.isEmpty()) return
        // The cap is 20 characters, not bytes; multi-byte UTF-8 characters can make the payload
        // longer.
        val safe = if (pingRaw.length > 20) pingRaw.take(20) else pingRaw
        val prefix = byteArrayOf(0xEE.toByte())
        val body = safe.toByteArray(Charsets.UTF_8)
        writeToStick(addr, prefix + body)
    }

    /**
     * Sends right away to every address with no gaps, so these writes can overlap other writes
     * still in progress.
     */
    fun broadcastPingToSticks() {
        for (addr in connectedGatts.keys.toList()) {
            sendPingValueToM5(addr)
        }
    }

    /**
     * Needs both a GATT entry and the saved characteristic. Otherwise the data is dropped
     * silently.
     */
    private fun writeToStick(addr: String, data: ByteArray) {
        val g = connectedGatts[addr] ?: return
        val char = totalChars[addr] ?: return
        try {
            // WRITE_TYPE_DEFAULT asks for a response, so the result arrives in
            // onCharacteristicWrite.
            char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            char.value = data
            // The boolean result is ignored. A write refused while another is busy is neither
            // logged nor retried.
            g.writeCharacteristic(char)
        } catch (e: SecurityException) { Log.d("N5Goal", "BLE write без разрешения: ${e.message}") }
    }

    /**
     * Parses "#RRGGBB" or "#RGB" into 0–255 channels, after trimming non-alphanumeric characters
     * from both ends.
     */
    private fun hexToRGB(s: String): Triple<Int, Int, Int> {
        // Обрезаем по краям всё, что не буква и не цифра (например '#').
        var start = 0
        var end = s.length - 1
        while (start <= end && !s[start].isLetterOrDigit()) start++
        while (end >= start && !s[end].isLetterOrDigit()) end--
        val clean = s.subSequence(start, end + 1).toString()
        // Text that is not hex parses as 0, so a six-character non-hex string gives black, not the
        // white fallback.
        val v = clean.toLongOrNull(16) ?: 0L
        return when (clean.length) {
            // For example, "#F47A38" trims to "F47A38" and gives (244, 122, 56).
            6 -> Triple(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(), (v and 0xFF).toInt())
            // Each nibble is scaled by 17. For example, "F0A" gives (255, 0, 170). Any other
            // length gives white.
            3 -> Triple((((v shr 8) and 0xF) * 17).toInt(), (((v shr 4) and 0xF) * 17).toInt(), ((v and 0xF) * 17).toInt())
            else -> Triple(255, 255, 255)
        }
    }
}

/** A stick is the T2 stick when its name holds "t2" or "stick2" (any case); a missing name means T1. */
internal fun isT2StickName(name: String?): Boolean =
    (name ?: "").lowercase(Locale.ROOT).let { it.contains("t2") || it.contains("stick2") }

/*
 * Input categories; title is the display name used when a port reports none.
 */
package app.garvimex.audio

enum class InputKind(val title: String) {
    Phone("手机麦克风"),
    Usb("USB / Type-C 麦克风"),
    Wired("有线耳机"),
    BluetoothLe("蓝牙耳机（LE Audio）"),
    BluetoothCall("蓝牙耳机（通话音质）"),
    Other("其他输入")
}

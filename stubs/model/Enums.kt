// Stand-in for the core shopping SDK's model package (no registry serves it): enums the UI and the host app name.
package model

enum class PermissionStatusSkip { DEFAULT, GRANTED, DENIED, DENIED_ALWAYS }

enum class ShoppingTripType { ORDER_AHEAD, SCAN_N_GO }

enum class SkipSDKShopperType { skip_shopper }

enum class SkipSDKShoppingTripType { scan_and_go, order_ahead }

enum class SkipStoreOrderType { PICKUP, CURBSIDE, DRIVE_THRU }

enum class SkipOrderType { PICKUP, CURBSIDE, DRIVE_THRU }

enum class SkipCartItemType { LINKED, PRICE_EMBEDDED, WEIGHTED, UNIT }

enum class SkipReplacementPreference { cancel_cart, remove_item }

enum class SkipSignInMethod { google_id, google, password, facebook, facebook_id, apple, apple_id }

enum class SkipSDKWalletType { skip_wallet }

enum class SkipSDKEnvironment { production, sandbox }

enum class VehicleColor { BLACK, WHITE, SILVER, GREY, RED, BLUE, GREEN }

enum class VehicleType { SEDAN, SUV, TRUCK, VAN, COUPE }

/** Barcode symbologies the scanner reports to scanItem. */
enum class BarcodeTypeSkip { UPC_A, UPC_E, CODE_128, UNKNOWN }

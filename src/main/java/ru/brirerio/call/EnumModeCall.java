package ru.brirerio.call;

/**
 * Перечислитель описывает режим записи, в том числе включая пропущенные
 */
public class EnumModeCall {
    /**
     * Типы с описанием
     * InCall - входящий режим записи
     * OutCall - исходящий
     * NoCall - пропущенный
     */
    public enum ModeCall{
        InCall,
        OutCall,
        NoCall;

        /**
         * Получить int значение из ModeCall
         */
        public static int getInt(ModeCall mode) {
            // Stored values: NoCall 0, InCall 1, OutCall 2. These must stay in step with getMode.
            switch (mode) {
                case InCall:
                    return 1;
                case OutCall:
                    return 2;
                case NoCall:
                    return 0;
            }
            // Only reached if mode is not one of the three constants; a null mode throws before
            // getting here.
            return 0;
        }

        /**
         * Получить ModeCall из значения int
         */
        public static ModeCall getMode(int index)
        {
            switch (index)
            {
                case 1:
                    return ModeCall.InCall;

                case 0:
                    return ModeCall.NoCall;

                case 2:
                    return ModeCall.OutCall;
            }
            // Any unknown stored value reads back as a missed call.
            return ModeCall.NoCall;
        }
    }
}

#!/bin/sh
### BEGIN INIT INFO
# Provides:          <#service_name#>
# Required-Start:    $network $remote_fs
# Required-Stop:     $network $remote_fs
# Default-Start:     2 3 4 5
# Default-Stop:      0 1 6
# Short-Description: <#description#>
### END INIT INFO
#description=<#description#>
<#comment_jvm_options#>
SERVICE_NAME=<#service_name#>
SERVICE_HOME=<#service_home#>
JAVA_PATH=<#java_path#>
RUN_USER=<#linux_user#>
ARGS=<#cmd_run_service#>
PID_FILE=/var/run/$SERVICE_NAME.pid

is_running() {
    [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null
}

case "$1" in
    start)
        is_running && exit 0
        su -s /bin/sh "$RUN_USER" -c "cd '$SERVICE_HOME' && nohup $JAVA_PATH $ARGS >/dev/null 2>&1 & echo \$!" > "$PID_FILE"
        ;;
    stop)
        if is_running; then
            kill "$(cat "$PID_FILE")"
            i=0
            while is_running && [ $i -lt 30 ]; do sleep 1; i=$((i+1)); done
            is_running && kill -9 "$(cat "$PID_FILE")"
        fi
        rm -f "$PID_FILE"
        ;;
    restart)
        "$0" stop
        "$0" start
        ;;
    status)
        if is_running; then echo "$SERVICE_NAME is running"; exit 0; else echo "$SERVICE_NAME is stopped"; exit 3; fi
        ;;
    *)
        echo "Usage: $0 {start|stop|restart|status}"
        exit 1
        ;;
esac
exit 0

[Unit]
Description=<#description#>
After=network.target
#description=<#description#>

[Service]
Type=simple
User=<#linux_user#>
Environment=SERVICE_ID=<#service_name#>
Environment=SERVICE_NAME=<#service_name#>
Environment=SERVICE_HOME=<#service_home#>
Environment=JAVA_PATH=<#java_path#>
WorkingDirectory=<#service_home#>
<#comment_jvm_options#>
ExecStart=<#java_path#> <#cmd_run_service#>
SuccessExitStatus=143
Restart=on-failure

[Install]
WantedBy=multi-user.target
